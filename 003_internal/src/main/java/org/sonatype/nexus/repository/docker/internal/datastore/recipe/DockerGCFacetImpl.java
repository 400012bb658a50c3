/*
 * Garbage-collects a Docker repository by first marking what is in use and then deleting old
 * assets that nothing marked. The entry point computes a cutoff from the hour offset and runs the
 * v1 pass before the v2 pass. Each pass pages through components or manifests with continuation
 * tokens from DockerContentFacet to build in-memory sets of used layer ids or digests. Only after
 * that does it delete assets last updated before the cutoff whose id or digest is missing from
 * those sets. Cancellation is checked between items so a scheduled task can stop partway through.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.SneakyThrows;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerAttributes;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2ContentTypes;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.scheduling.CancelableHelper;

public class DockerGCFacetImpl
    extends FacetSupport
    implements DockerGCFacet
{
  /**
   * Attribute column names used to build the where strings passed to findAssets.
   */
  private static final String KIND = "kind";
  private static final String LAST_UPDATED = "last_updated";
  private final V2ManifestUtil v2ManifestUtil;

  @Inject
  public DockerGCFacetImpl(final V2ManifestUtil v2ManifestUtil) {
    // Fails fast with NullPointerException if injection supplies no manifest reader.
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
  }

  /**
   * Runs only while the facet is started. An IOException from either pass is rethrown as a
   * RuntimeException whose cause is the original failure.
   */
  @Guarded(by = "STARTED")
  @Override
  public void deleteUnusedManifestsAndImages(final int deployOffsetHours) {
    Repository repository = getRepository();

    log.info("Garbage collection starting on repository: {}", repository);
    try {
      processRepository(repository, deployOffsetHours);
      log.info("Garbage collection completed on repository: {}", repository);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected void processRepository(final Repository repository, final int deployOffsetHours)
      throws IOException
  {
    // Example: with deployOffsetHours 24 and the time now 12:00, assets last updated before 12:00
    // the previous day become candidates. An offset of 0 makes anything older than now a
    // candidate.
    OffsetDateTime offsetTime = OffsetDateTime.now().minusHours(deployOffsetHours);

    // Start with all v1 assets
    handleV1Assets(repository, offsetTime);

    // Now, the v2 assets
    handleV2Assets(repository, offsetTime);
  }

  /**
   * Marks the layer ids used by v1 components, then deletes layer content and layer metadata older
   * than offsetTime whose layerId was not marked.
   */
  @VisibleForTesting
  void handleV1Assets(final Repository repository, final OffsetDateTime offsetTime) throws IOException {
      CancelableHelper.checkCancellation();
      // Get all v1 components, page by page: a recent one may still use older layers
      DockerContentFacet dockerContentFacet = repository.facet(DockerContentFacet.class);
      // Components are queried with the current time rather than offsetTime, so components of any
      // age up to now mark their layers.
      OffsetDateTime now = OffsetDateTime.now();
      Continuation<FluentComponent> components = dockerContentFacet.getV1ComponentsBeforeOffset(now, null);
      // Union of every ancestry list; a layer shared by several images is stored once.
      Set<String> usedLayerIds = new HashSet<>();
      while (!components.isEmpty()) {
        for (FluentComponent component : components) {
          CancelableHelper.checkCancellation();
          // The unchecked cast expects the docker attribute to hold a list of layer id strings.
          List<String> layerAncestry = (List<String>) component.attributes().child("docker").get("layerAncestry");
          if (layerAncestry == null) {
            // Let's see if we have a layer id
            String layerId = (String) component.attributes("docker").get("layerId");
            // If so, retrieve the layer ancestry
            if (layerId != null) {
              // The fallback reads the ancestry JSON through the hosted facet. An I/O failure here
              // propagates and ends the whole collection run.
              DockerHostedFacet dockerHostedFacet = repository.facet(DockerHostedFacet.class);
              try (InputStream in = dockerHostedFacet.getLayerAncestry(layerId).openInputStream()) {
                layerAncestry = DockerFacetUtils.mapper.readValue(in, DockerAttributes.T_ANCESTRY);
              }
            }
          }
          // Assuming we now have the ancestry let's add all of the layers it references.
          if (layerAncestry != null) {
            usedLayerIds.addAll(layerAncestry);
          }
        }
        // Each page is fetched with the previous page's token; the loop ends when a page comes
        // back empty.
        components = dockerContentFacet.getV1ComponentsBeforeOffset(now, components.nextContinuationToken());
      }
        CancelableHelper.checkCancellation();
        // Iterate through all assets to find layer content and metadata older than the offsetTime
        // and delete them if the layerId does not exist in usedLayerIds
        String where = String.format("(%s = '%s' OR %s = '%s') AND %s < '%s'",
                KIND,
                AssetKind.LAYER_CONTENT.name(),
                KIND,
                AssetKind.LAYER_METADATA.name(),
                LAST_UPDATED,
                offsetTime.toString());
        // Layer assets past the cutoff are paged with the same where clause and the previous
        // page's token.
        Continuation<FluentAsset> assets = dockerContentFacet.findAssets(where, new HashMap<>(), null);
        while (!assets.isEmpty()) {
          for (FluentAsset asset : assets) {
            CancelableHelper.checkCancellation();
            // The layerId attribute is dereferenced directly, so every layer asset matched by the
            // query must carry it.
            if (!usedLayerIds.contains(asset.attributes("docker").get("layerId").toString())) {
              log.debug("Found layer to delete {}", asset);
              asset.delete();
            }
          }
          assets = dockerContentFacet.findAssets(where, new HashMap<>(), assets.nextContinuationToken());
        }
    }

  /**
   * Runs in three passes. The first reads every manifest and records tagged digests and referenced
   * blob digests. The second deletes untagged digest manifests and records the blob digests of the
   * untagged ones it keeps. The third deletes unreferenced
   * blobs. The deletes must wait for the first pass, or they could remove something a later page
   * still refers to.
   */
  @SneakyThrows
  @VisibleForTesting
  void handleV2Assets(final Repository repository, final OffsetDateTime offsetTime)
  {
     CancelableHelper.checkCancellation();

      // Iterate through all assets of kind 'manifest'
      String where = String.format("%s = '%s'", KIND, AssetKind.MANIFEST.name());
      DockerContentFacet dockerContentFacet = repository.facet(DockerContentFacet.class);
      Continuation<FluentAsset> assets = dockerContentFacet.findAssets(where, new HashMap<>(), null);

      // Content digests of tag-addressed manifests, plus the digests listed by tagged manifest
      // lists.
      Set<String> taggedManifestDigests = new HashSet<>();
      // Held as assets rather than digests so the second pass can delete or re-read them.
      Set<FluentAsset> digestManifests = new HashSet<>();
      // Blob digests referenced by any manifest that is kept.
      Set<String> usedLayerDigests = new HashSet<>();

      while (!assets.isEmpty()) {
        for (FluentAsset asset : assets) {
          CancelableHelper.checkCancellation();
          // The check is on path text only; any manifest path without "manifests/sha256:" is
          // handled as a tag.
          if (isDigestManifest(asset.path())) {
            // digest manifests are checked once all tagged digests are known
            digestManifests.add(asset);
          }
          else {
            // Recording the tag's content digest makes the digest manifest with the same digest
            // count as tagged in the second pass.
            taggedManifestDigests.add(asset.attributes("docker").get("content_digest").toString());
            try (Content content = asset.download()) {
              V2Manifest manifest = v2ManifestUtil.readManifest(content::openInputStream, asset.path(), content.getContentType());
              // For a manifest list, the listed manifests are resolved and their blobs marked.
              // Their digests are also added to the tagged set.
              if(V2ContentTypes.V2_MANIFEST_LIST_SCHEMA_2.equals(getMediaType(manifest))) {
                handleManifestList(asset, manifest, usedLayerDigests, taggedManifestDigests);
              }
              for (DockerDigest dockerDigest : manifest.referencedDigests()) {
                usedLayerDigests.add(dockerDigest.toString());
              }
            }
            catch (IOException | V2Exception.ManifestInvalid e) {
              // An unreadable tagged manifest is skipped, so blobs that only it referenced stay
              // unmarked for the third pass.
              log.warn("Unable to read V2 Manifest for asset {}, {}", asset, e.getMessage());
              log.debug("Exception is", e);
            }
          }
        }
        assets = dockerContentFacet.findAssets(where, new HashMap<>(), assets.nextContinuationToken());
      }

      //remove the unused manifests
      for (FluentAsset asset : digestManifests) {
        CancelableHelper.checkCancellation();
        // Example: digest manifest sha256:abc, last updated three days ago, with a 24-hour offset
        // and no tag whose content digest is sha256:abc, is deleted. If any tag has that digest,
        // it is kept whatever its age.
        boolean tagged = taggedManifestDigests.contains(asset.attributes("docker").get("content_digest").toString());
        if (asset.lastUpdated().isBefore(offsetTime) && !tagged) {
          log.debug("Found manifest to delete {}", asset);
          asset.delete();
        }
        else if (!tagged) {
          // A recent untagged digest manifest is kept, so its blobs are used. A tagged one's blobs
          // were recorded in the first pass.
          try (Content content = asset.download()) {
            v2ManifestUtil.readManifest(content::openInputStream, asset.path(), content.getContentType())
                .referencedDigests().forEach(dockerDigest -> usedLayerDigests.add(dockerDigest.toString()));
          }
          catch (IOException | V2Exception.ManifestInvalid e) {
            log.warn("Unable to read V2 Manifest for asset {}, {}", asset, e.getMessage());
          }
        }
      }

      CancelableHelper.checkCancellation();

      // Delete blobs older than the offset time that no manifest references
      where = String.format("%s = '%s' AND %s < '%s'", KIND, AssetKind.BLOB.name(), LAST_UPDATED, offsetTime
          .toString());
      // Only blobs past the cutoff are candidates, so a recently uploaded blob that no manifest
      // references yet survives.
      assets = dockerContentFacet.findAssets(where, new HashMap<>(), null);
      while (!assets.isEmpty()) {
        for (FluentAsset asset : assets) {
          CancelableHelper.checkCancellation();
          // Compares the blob's content_digest with the marked set built by the first two passes.
          if (!usedLayerDigests.contains(asset.attributes("docker").get("content_digest").toString())) {
            log.debug("Found blob to delete {}", asset);
            asset.delete();
          }
        }
        assets = dockerContentFacet.findAssets(where, new HashMap<>(), assets.nextContinuationToken());
      }
    }

  /**
   * Returns null when the manifest JSON has no mediaType; the caller's equals check then treats it
   * as not a manifest list.
   */
  private String getMediaType(final V2Manifest manifest)
  {
    Object mediaType = manifest.getManifest().get("mediaType");
    return mediaType != null ? mediaType.toString() : null;
  }

  /**
   * Digests under any algorithm other than sha256 do not match and are treated as tag paths.
   */
  private boolean isDigestManifest(String name) {
    return name.contains("manifests/sha256:");
  }

  /**
   * Looks up each listed manifest as a sibling asset in the list's own directory and marks the
   * blobs it references. A listed manifest that is missing or unreadable is logged and skipped,
   * and its blobs stay unmarked. SneakyThrows lets checked exceptions escape unchecked.
   */
  @SneakyThrows
  private void handleManifestList(FluentAsset asset, V2Manifest manifest, Set<String> usedLayerDigests, Set<String> taggedManifestDigests)
  {
    List<DockerDigest> listedManifests = manifest.getListedManifests();
    for (DockerDigest listedManifest : listedManifests) {
      String listedManifestName = getListedManifestName(asset, listedManifest);
      DockerContentFacet dockerContentFacet = getRepository().facet(DockerContentFacet.class);
      Optional<FluentAsset> manifestAsset = dockerContentFacet.findAsset(listedManifestName);

      if(!manifestAsset.isPresent()) {
        log.error("Cannot find manifest with name: {}", listedManifestName);
      } else {
        try (Content content = manifestAsset.get().download()) {
          V2Manifest v2Manifest = v2ManifestUtil.readManifest(content::openInputStream, asset.path(), content.getContentType());
          usedLayerDigests.addAll(v2Manifest.referencedDigests().stream().map(dockerDigest -> dockerDigest.toString()).collect(
              Collectors.toList()));
        } catch (IOException | V2Exception.ManifestInvalid e) {
          log.error("Failed to deserialize manifest with name: {}, skipping...", listedManifestName, e);
        }
      }
      // Listed digests join the tagged set so the second pass keeps those digest manifests even
      // though no tag names them directly.
      taggedManifestDigests.addAll(listedManifests.stream().map(dockerDigest -> dockerDigest.toString()).collect(
          Collectors.toList()));
    }
  }

  /**
   * Example: list path repo/manifests/latest with digest sha256:abc gives
   * repo/manifests/sha256:abc. A path with no slash yields the digest alone, since lastIndexOf
   * returns -1.
   */
  private String getListedManifestName(FluentAsset manifestListAsset, DockerDigest listedManifest) {
    return new StringBuilder(manifestListAsset.path().substring(0, manifestListAsset.path().lastIndexOf("/") + 1))
        .append(listedManifest.toString())
        .toString();
  }
}
