// Stand-in for the host's asset (datastore storage).
package org.sonatype.nexus.repository.content;

/**
 * A file of a repository, at a path, of a format-specific kind.
 */
public interface Asset
    extends RepositoryContent
{
  String path();

  String kind();
}
