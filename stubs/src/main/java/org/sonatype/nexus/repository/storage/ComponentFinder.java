// Stand-in for the host's component finder contribution point (orient storage): one per format, with a default.
package org.sonatype.nexus.repository.storage;

import java.util.List;

import org.sonatype.nexus.repository.Repository;

/**
 * Finds the stored components that a UI component model stands for.
 */
public interface ComponentFinder
{
  List<Component> findMatchingComponents(Repository repository,
                                         String componentId,
                                         String componentGroup,
                                         String componentName,
                                         String componentVersion);
}
