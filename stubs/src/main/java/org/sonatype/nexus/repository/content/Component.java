// Stand-in for the host's component (datastore storage).
package org.sonatype.nexus.repository.content;

/**
 * A named, versioned unit of a repository that assets belong to.
 */
public interface Component
    extends RepositoryContent
{
  String name();

  String version();
}
