package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The URLs recorded for foreign layers, by digest, from which a proxy fetches them.
 */
public interface DockerForeignLayerSource
{
  /**
   * @return the URLs recorded for the digest ({@code alg:hex}), or null when none were
   */
  @Nullable
  List<String> getForeignLayerUrls(String digest);

  /**
   * Records the URLs of the digest, in place of any recorded before.
   */
  void updateForeignLayerUrls(String digest, List<String> urls);
}
