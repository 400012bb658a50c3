/*
 * Declares the storage of a hosted docker repository. The V1 operations cover images indexes,
 * layer metadata, layer content, checksums and tags, keyed by repository name or layer id. The V2
 * operations cover blobs, chunked uploads, the catalog, tag lists and manifests, keyed by name,
 * tag or DockerDigest. Besides pushes it offers import methods for manifests and V1 content, plus
 * deletion and age-based purging of uploads. V2ManifestUtil reads it to check a manifest's
 * references and to fetch a configuration blob for a downgrade.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;

import com.google.common.collect.Range;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * The storage of a hosted docker repository: V1 images, layers and tags, V2 blobs, uploads and manifests.
 */
public interface DockerHostedFacet
    extends Facet
{
  Content getImagesIndex(String name) throws IOException;

  void putImagesIndex(String name, Payload content) throws IOException;

  Content getLayerMetadata(String layerId) throws IOException;

  void putLayerMetadata(String layerId, Payload content) throws IOException;

  Content getLayerContent(String layerId) throws IOException;

  void putLayerContent(String layerId, Payload content) throws IOException;

  void putLayerChecksum(String layerId, String checksum);

  Content getLayerAncestry(String layerId) throws IOException;

  Content getTags(String name) throws IOException;

  Content getTag(String name, String tag) throws IOException;

  void putTag(String name, String tag, Map<String, String> daemonMetadata, Payload content) throws IOException;

  /**
   * V2ManifestUtil.validateManifest reports a blob as missing only when this throws
   * V2Exception.BlobNotFound, and configBlob opens the stream of the returned Content.
   */
  Content getBlob(DockerDigest digest);

  void deleteBlob(DockerDigest digest);

  String beginBlobUpload(String name) throws IOException;

  Range<Long> uploadBlobRange(String name, String uuid, Optional<Range<Long>> range, Payload payload)
      throws IOException;

  UploadCompletion completeBlobUpload(String name,
                                      String uuid,
                                      DockerDigest digest,
                                      Optional<Range<Long>> range,
                                      Payload payload) throws IOException;

  void deleteUpload(String name, String uuid) throws IOException;

  void purgeUploads(Duration age);

  long getBlobUploadProgress(String name, String uuid) throws IOException;

  Content getCatalog() throws IOException;

  Content getTagList(String name) throws IOException;

  Content putManifestByTag(String name, String tag, Payload payload, boolean verifyManifest) throws IOException;

  Content putManifestByDigest(String name, DockerDigest digest, Payload payload, boolean verifyManifest)
      throws IOException;

  Content importManifestByDigest(String name, DockerDigest digest, Payload payload) throws IOException;

  Content importManifestByTag(String name, String tag, Payload payload) throws IOException;

  Content importV1LayerMetadata(String layerId, Payload payload) throws IOException;

  Content importV1LayerContent(String layerId, Payload payload) throws IOException;

  Content importV1ImagesIndex(String name, Payload payload) throws IOException;

  Content importV1Tag(String name, String tag, Payload payload) throws IOException;

  /**
   * V2Handlers.detectClientSchemaVersionPreference derives such a SchemaVersion from the Accept
   * headers: Schema2 when any listed type is a schema 2 manifest, a manifest list or an OCI type,
   * else Schema1.
   */
  Content getManifestByTag(String name, String tag, V2Manifest.SchemaVersion schemaVersion) throws IOException;

  /**
   * validateManifest treats only V2Exception.ManifestUnknownByDigest from here as a missing child
   * of a manifest list; other exceptions pass through it.
   */
  Content getManifestByDigest(String name, DockerDigest digest);

  void deleteManifest(String name, DockerDigest digest) throws IOException;
}
