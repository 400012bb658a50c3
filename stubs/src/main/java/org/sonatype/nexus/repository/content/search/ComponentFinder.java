// Stand-in for the host's component finder contribution point (datastore storage): one per format, with a default.
package org.sonatype.nexus.repository.content.search;

import java.util.stream.Stream;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

/**
 * Finds the stored components that a UI component model stands for.
 */
public interface ComponentFinder
{
  Stream<FluentComponent> findComponentsByModel(Repository repository,
                                                String componentId,
                                                String componentGroup,
                                                String componentName,
                                                String componentVersion);
}
