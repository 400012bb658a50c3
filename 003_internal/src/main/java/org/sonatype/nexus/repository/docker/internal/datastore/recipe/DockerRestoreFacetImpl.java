/*
 * Rebuilds Docker assets and components from blobs already in a blob store, with one method per
 * kind of stored item. Each method wraps the blob as Content, using the content type from its
 * BlobStore.content-type header, and passes it to DockerContentFacet, which doInit must resolve
 * before any restore call. Simple kinds are stored by name with an asset kind and empty
 * attributes. Manifests, tags and v1 layer content are first ingested into a TempBlob so a Docker
 * digest can be derived from its hashes. V1 layer metadata and tags also parse the blob's JSON to
 * recover parent and layer ids.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BlobPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Named
public class DockerRestoreFacetImpl
    extends FacetSupport
    implements DockerRestoreFacet
{
  private final V2ManifestUtil v2ManifestUtil;

  /**
   * Assigned in doInit and null until then, so a restore call before init fails on dereference.
   */
  private DockerContentFacet dockerContentFacet;

  @Inject
  public DockerRestoreFacetImpl(final V2ManifestUtil v2ManifestUtil) {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);

    // Resolved from the same repository, so a DockerContentFacet must be attached to it.
    dockerContentFacet = facet(DockerContentFacet.class);
  }

  @Override
  public void restoreV2Blob(final String blobName, final Blob blob) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    // No digest or layer id is recorded for a plain v2 blob; it is keyed only by its blob name.
    dockerContentFacet.put(blobName, new Content(new BlobPayload(blob, headers.get("BlobStore.content-type"))), AssetKind.BLOB, attributes);
  }

  @Override
  public void restoreV2Manifest(final String blobName, final Blob blob, final String name) {
    Map<String, String> headers = blob.getHeaders();
    // The digest is computed by the manifest util from the blob's bytes. An I/O failure there
    // surfaces as DigestInvalid.
    DockerDigest digest = getManifestDigest(blobName, blob);
    Content content = new Content(new BlobPayload(blob, headers.get("BlobStore.content-type")));
    // Ingest hashes a fresh wrapper of the content into a temporary blob. Try-with-resources
    // closes that blob after the put, while the original wrapper is the one stored.
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      dockerContentFacet.putManifestByDigest(name, digest, tempBlob, content);
    }
  }

  @Override
  public void restoreV2Tag(final Blob blob, final String name, final String tag)
  {
    Map<String, String> headers = blob.getHeaders();
    Content content = new Content(new BlobPayload(blob, headers.get("BlobStore.content-type")));
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      // Unlike restoreV2Manifest, the tag's digest comes from the hashes computed during ingest.
      DockerDigest digest = getDigest(tempBlob);

      dockerContentFacet.putManifestByTag(name, tag, digest, tempBlob, content);
    }
  }

  @Override
  public void restoreV2Catalog(final String blobName, final Blob blob) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    // Same shape as restoreV2Blob; only the asset kind differs, and the same holds for the tags
    // list, v1 image, ancestry and v1 tags methods.
    dockerContentFacet.put(blobName, new Content(new BlobPayload(blob, headers.get("BlobStore.content-type"))), AssetKind.CATALOG, attributes);
  }

  @Override
  public void restoreV2TagsList(final String blobName, final Blob blob) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    dockerContentFacet.put(blobName, new Content(new BlobPayload(blob, headers.get("BlobStore.content-type"))), AssetKind.TAG_LIST, attributes);
  }

  @Override
  public void restoreV1Image(final String blobName, final Blob blob) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    dockerContentFacet.put(blobName, new Content(new BlobPayload(blob, headers.get("BlobStore.content-type"))), AssetKind.IMAGES, attributes);
  }

  @Override
  public void restoreV1LayerMetadata(final String blobName, final Blob blob, final String layerId, final String type) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();

    try {
      // Reads the metadata JSON to recover the parent layer. On a read or parse failure the error
      // is only logged and no asset is stored for this blob.
      Map<String, Object> layerMetadata = DockerFacetUtils.readLayerMetadata(blob::getInputStream);
      // Stored as null when the metadata has no parent entry.
      attributes.put("parent", layerMetadata.get("parent"));
      attributes.put("layerId", layerId);
      dockerContentFacet.put(blobName, new Content(new BlobPayload(blob, headers.get("BlobStore.content-type"))), AssetKind.LAYER_METADATA, attributes);
    }
    catch (IOException | V1Exception.InvalidJson e) {
      log.error("Unable to restore v1 layer metadata id {} and type {}", layerId, type, e);
    }
  }

  @Override
  public void restoreV1LayerContent(final String blobName, final Blob blob, final String layerId, final String type) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    Content content = new Content(new BlobPayload(blob, headers.get("BlobStore.content-type")));
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      // The digest is taken inside the try, so the temporary blob is closed before the put, which
      // stores the original content wrapper.
      attributes.put("content_digest", getDigest(tempBlob).toString());
    }
    // layerId comes from the caller, not from the blob's content.
    attributes.put("layerId", layerId);
    dockerContentFacet.put(blobName, content, AssetKind.LAYER_CONTENT, attributes);
  }

  @Override
  public void restoreV1LayerAncestry(final String blobName, final Blob blob, final String layerId, final String type) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    dockerContentFacet.put(blobName, new Content(new BlobPayload(blob, headers.get("BlobStore.content-type"))), AssetKind.LAYER_ANCESTRY, attributes);
  }

  @Override
  public void restoreV1Tag(final String blobName, final Blob blob, final String name, final String tag) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    Content content = new Content(new BlobPayload(blob, headers.get("BlobStore.content-type")));
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      DockerDigest digest = getDigest(tempBlob);
      attributes.put("content_digest", digest.toString());
      Map<String, Object> componentAttributes = new HashMap<>();
      componentAttributes.put("imageName", name);
      componentAttributes.put("imageTag", tag);
      try {
        // If the layer id cannot be read, the tag is still stored, but without layerId on either
        // the asset or the component.
        String layerId = DockerFacetUtils.readLayerId(blob::getInputStream);
        attributes.put("layerId", layerId);
        componentAttributes.put("layerId", layerId);
      }
      catch (IOException | V1Exception.InvalidJson e) {
        log.error("Unable to restore v1 tag", e);
      }
      // The asset gets the digest and layer id, and the component gets image name, tag and layer
      // id.
      dockerContentFacet.putTag(name, tag, tempBlob, content, attributes, componentAttributes);
    }
  }

  @Override
  public void restoreV1Tags(final String blobName, final Blob blob) {
    Map<String, String> headers = blob.getHeaders();
    Map<String, Object> attributes = new HashMap<>();
    dockerContentFacet.put(blobName, new Content(new BlobPayload(blob, headers.get("BlobStore.content-type"))), AssetKind.TAGS, attributes);
  }

  private DockerDigest getDigest(final TempBlob blob) {
    // get returns null when ingest did not compute this algorithm, so DOCKER_DIGEST_ALGORITHM must
    // be one of HASH_ALGORITHMS.
    HashCode hashCode = blob.getHashes().get(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM);
    return new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(), hashCode.toString());
  }

  private DockerDigest getManifestDigest(final String blobName, final Blob blob) {
    final DockerDigest digest;
    try {
      digest = v2ManifestUtil.manifestDigest(blob::getInputStream);
    }
    catch (IOException e) {
      // The checked IOException becomes an unchecked DigestInvalid whose message names the blob;
      // the original exception is not attached.
      throw new V2Exception.DigestInvalid("Unable to generate digest for " + blobName);
    }
    return digest;
  }
}
