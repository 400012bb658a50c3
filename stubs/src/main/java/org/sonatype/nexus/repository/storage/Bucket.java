// Stand-in for the host's bucket: one per repository (orient storage).
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.common.entity.AbstractEntity;

/**
 * Holds a repository's components and assets.
 */
public class Bucket
    extends AbstractEntity
{
  private final String repositoryName;

  Bucket(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getRepositoryName() {
    return repositoryName;
  }
}
