package org.sonatype.nexus.repository.docker;

import org.sonatype.nexus.repository.Facet;

/**
 * Deletes a docker repository's content that nothing uses any more.
 */
@Facet.Exposed
public interface DockerGCFacet
    extends Facet
{
  /**
   * Deletes unused V1 layers, untagged manifests and unreferenced blobs last updated more than the hours ago.
   */
  void deleteUnusedManifestsAndImages(int deployOffsetHours);
}
