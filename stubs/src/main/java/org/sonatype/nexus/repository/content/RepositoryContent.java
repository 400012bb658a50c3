// Stand-in for the host's stored content (datastore storage).
package org.sonatype.nexus.repository.content;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

/**
 * Stored content with attributes.
 */
public interface RepositoryContent
{
  /**
   * A copy of the stored attributes, as a read from the database gives: edits stay in the copy.
   */
  NestedAttributesMap attributes();
}
