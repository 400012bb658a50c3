package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.io.IOException;
import java.io.InputStream;

import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.io.ByteStreams;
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
    Hasher hasher = DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.function().newHasher();
    try (InputStream in = layerMetadata.openInputStream()) {
      ByteStreams.copy(in, Funnels.asOutputStream(hasher));
    }
    hasher.putByte((byte) '\n');
    try (InputStream in = layerContent.openInputStream()) {
      ByteStreams.copy(in, Funnels.asOutputStream(hasher));
    }
    return new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(), hasher.hash().toString());
  }
}
