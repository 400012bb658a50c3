/*
 * Groups the media type strings for Docker registry v2 manifests (schema 1, signed schema 1,
 * schema 2, manifest lists), image layers, foreign layers and image config, plus the OCI image
 * index and manifest types. The private constructor stops the class from being instantiated.
 */
package org.sonatype.nexus.repository.docker.internal;

/**
 * V2 constant pool for content_type values
 */
public class V2ContentTypes
{
  public static final String V2_MANIFEST_SCHEMA_1 = "application/vnd.docker.distribution.manifest.v1+json";

  public static final String V2_MANIFEST_SCHEMA_1_SIGNED = "application/vnd.docker.distribution.manifest.v1+prettyjws";

  public static final String V2_MANIFEST_SCHEMA_2 = "application/vnd.docker.distribution.manifest.v2+json";

  public static final String V2_MANIFEST_LIST_SCHEMA_2 = "application/vnd.docker.distribution.manifest.list.v2+json";

  public static final String V2_BLOB_IMAGE_LAYER = "application/vnd.docker.image.rootfs.diff.tar.gzip";

  /**
   * Marks a layer with its own media type, kept apart from the ordinary layer type above.
   */
  public static final String V2_BLOB_IMAGE_FOREIGN_LAYER = "application/vnd.docker.image.rootfs.foreign.diff.tar.gzip";

  static final String V2_BLOB_IMAGE_METADATA = "application/vnd.docker.container.image.v1+json";

  static final String OCI_IMAGE_INDEX_V1 = "application/vnd.oci.image.index.v1+json";

  static final String OCI_IMAGE_MANIFEST_V1 = "application/vnd.oci.image.manifest.v1+json";

  private V2ContentTypes() {
  }
}
