package org.sonatype.nexus.repository.docker.internal.orient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import com.google.common.collect.Iterables;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BlobPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Finds, creates and stores docker assets and components in orient storage, inside the current transaction.
 */
public final class DockerFacetDatabaseUtils
{
  public static final List<HashAlgorithm> HASH_ALGORITHMS = DockerFacetUtils.HASH_ALGORITHMS;

  private static final String CONTENT_DIGEST = "content_digest";

  private static final String ASSET_KIND = "asset_kind";

  private DockerFacetDatabaseUtils() {
  }

  @Nullable
  public static Asset findAsset(final StorageTx tx, final Bucket bucket, final String name) {
    return tx.findAssetWithProperty("name", name, bucket);
  }

  /**
   * The component of the name and version (the tag), or null.
   */
  @Nullable
  public static Component findComponent(final StorageTx tx,
                                        final Repository repository,
                                        final String name,
                                        final String version)
  {
    Query query = Query.builder().where("name").eq(name).and("version").eq(version).build();
    return Iterables.getFirst(tx.findComponents(query, Collections.singletonList(repository)), null);
  }

  /**
   * The asset's blob as content of the asset's type, with the asset, its hashes, its cache info and, when known,
   * its {@code Docker-Content-Digest}.
   */
  public static Content toContent(final Asset asset, final Blob blob) {
    Content content = new Content(new BlobPayload(blob, asset.contentType()));
    content.getAttributes().set(Asset.class, asset);
    Content.extractFromAsset(asset, HASH_ALGORITHMS, content.getAttributes());
    Object digest = asset.formatAttributes().get(CONTENT_DIGEST);
    if (digest != null) {
      content.getAttributes().set("Docker-Content-Digest", digest.toString());
    }
    return content;
  }

  /**
   * Stores the content as the asset's blob, of the payload's content type, and saves the asset, with the cache info
   * of a proxied payload.
   */
  public static Content saveAsset(final StorageTx tx,
                                  final Asset asset,
                                  final InputStreamSupplier content,
                                  final Payload payload) throws IOException
  {
    if (payload instanceof Content) {
      Content.applyToAsset(asset, ((Content) payload).getAttributes());
    }
    tx.setBlob(asset, content, HASH_ALGORITHMS, payload.getContentType());
    tx.saveAsset(asset);
    return toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  /**
   * Stores the content as the asset's blob under its digest and saves the asset, with the cache info of proxied
   * content's attributes. A blob asset's content must have the digest.
   *
   * @throws org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid when it has not
   */
  public static Content saveAsset(final StorageTx tx,
                                  final Asset asset,
                                  final TempBlob content,
                                  final DockerDigest digest,
                                  @Nullable final String contentType,
                                  @Nullable final AttributesMap contentAttributes) throws IOException
  {
    if (AssetKind.BLOB.name().equals(asset.formatAttributes().get(ASSET_KIND))) {
      DockerFacetUtils.validateContentDigest(content.get(), digest);
    }
    asset.formatAttributes().set(CONTENT_DIGEST, digest.toString());
    if (contentAttributes != null) {
      Content.applyToAsset(asset, contentAttributes);
    }
    tx.setBlob(asset, content, HASH_ALGORITHMS, contentType);
    tx.saveAsset(asset);
    return toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  /**
   * The V1 checksum of a layer: {@code sha256:} and the hash of its metadata, a newline and its content.
   */
  public static Object calculateChecksum(final StorageTx tx, final Asset metadataAsset, final Asset layerAsset)
      throws IOException
  {
    return DockerFacetUtils.v1Checksum(tx.requireBlob(metadataAsset.requireBlobRef())::getInputStream,
        tx.requireBlob(layerAsset.requireBlobRef())::getInputStream);
  }

  /**
   * The component of an image tag, created and saved when missing.
   */
  public static Component getOrCreateTagComponent(final StorageTx tx,
                                                  final Bucket bucket,
                                                  final Repository repository,
                                                  final String name,
                                                  final String tag)
  {
    Component component = findComponent(tx, repository, name, tag);
    if (component == null) {
      component = tx.createComponent(bucket, repository.getFormat()).name(name).version(tag);
      component.formatAttributes().set("imageName", name);
      component.formatAttributes().set("imageTag", tag);
      tx.saveComponent(component);
    }
    return component;
  }

  /**
   * The manifest asset of an image tag, created on the tag's component when missing.
   */
  public static Asset getOrCreateTagAsset(final StorageTx tx,
                                          final Bucket bucket,
                                          final Component tagComponent,
                                          final String name,
                                          final String tag,
                                          final DockerDigest digest)
  {
    Asset asset = findAsset(tx, bucket, DockerFacetUtils.tagName(name, tag));
    if (asset == null) {
      asset = tx.createAsset(bucket, tagComponent).name(DockerFacetUtils.tagName(name, tag));
      asset.formatAttributes().set(ASSET_KIND, AssetKind.MANIFEST.name());
    }
    return asset;
  }

  /**
   * The manifest asset of an image's digest, created without a component when missing.
   */
  public static Asset getOrCreateManifestAsset(final StorageTx tx,
                                               final Bucket bucket,
                                               final Format format,
                                               final String name,
                                               final DockerDigest digest)
  {
    Asset asset = findAsset(tx, bucket, DockerFacetUtils.manifestName(name, digest));
    if (asset == null) {
      asset = tx.createAsset(bucket, format).name(DockerFacetUtils.manifestName(name, digest));
      asset.formatAttributes().set(ASSET_KIND, AssetKind.MANIFEST.name());
    }
    return asset;
  }
}
