package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.io.IOException;

import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.view.Content;

/**
 * Asset paths and checksums of docker content in datastore storage.
 */
public final class DockerFacetDatabaseUtils
{
  private DockerFacetDatabaseUtils() {
  }

  /**
   * The content store's path of a docker asset name: absolute, with a leading slash.
   */
  public static String assetPath(final String name) {
    return name.startsWith("/") ? name : "/" + name;
  }

  /**
   * The V1 checksum of a layer: {@code sha256:} and the hash of its metadata, a newline and its content.
   */
  public static DockerDigest calculateChecksum(final Content layerMetadata, final Content layerContent)
      throws IOException
  {
    return DockerFacetUtils.v1Checksum(layerMetadata::openInputStream, layerContent::openInputStream);
  }
}
