package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

/**
 * Types of docker attribute values, for typed attribute reads.
 */
public final class DockerAttributes
{
  /**
   * The type of a V1 layer's {@code ancestry}: layer ids, the layer itself first.
   */
  @SuppressWarnings("unchecked")
  public static final Class<List<String>> T_ANCESTRY = (Class<List<String>>) (Class<?>) List.class;

  /**
   * The type of a V1 tag component's {@code layerAncestry}: the ancestry of its layer.
   */
  public static final Class<List<String>> T_LAYER_ANCESTRY = T_ANCESTRY;

  private DockerAttributes() {
  }
}
