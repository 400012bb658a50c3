/*
 * Declares one restore call per docker asset kind, split into V2 blobs, manifests, tags, catalog
 * and tag lists, and V1 images, layer parts and tags. Each call takes the blob to rebuild from;
 * some also take the docker name, tag, layer id or type.
 */
package org.sonatype.nexus.repository.docker.datastore.restore;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Facet;

/**
 * Rebuilds a docker repository's assets from the blobs of its blob store; a blob name is the asset's path.
 */
@Facet.Exposed
public interface DockerRestoreFacet
    extends Facet
{
  void restoreV2Blob(String blobName, Blob blob);

  void restoreV2Manifest(String blobName, Blob blob, String name);

  /**
   * Unlike its neighbours, this call takes no blob name, only the blob, the name and the tag.
   */
  void restoreV2Tag(Blob blob, String name, String tag);

  void restoreV2Catalog(String blobName, Blob blob);

  void restoreV2TagsList(String blobName, Blob blob);

  void restoreV1Image(String blobName, Blob blob);

  void restoreV1LayerMetadata(String blobName, Blob blob, String layerId, String type);

  void restoreV1LayerContent(String blobName, Blob blob, String layerId, String type);

  void restoreV1LayerAncestry(String blobName, Blob blob, String layerId, String type);

  void restoreV1Tag(String blobName, Blob blob, String name, String tag);

  void restoreV1Tags(String blobName, Blob blob);
}
