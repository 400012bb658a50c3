// Stand-in for the host's default component finder (datastore storage): finds the component by its coordinates.
package org.sonatype.nexus.repository.content.search;

import java.util.stream.Stream;

import com.google.common.base.Strings;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;

/**
 * The finder for formats without one of their own: the component of the model's group (its namespace), name
 * and version.
 */
public class DefaultComponentFinder
    implements ComponentFinder
{
  @Override
  public Stream<FluentComponent> findComponentsByModel(final Repository repository,
                                                       final String componentId,
                                                       final String componentGroup,
                                                       final String componentName,
                                                       final String componentVersion)
  {
    return repository.facet(ContentFacet.class).components().name(componentName)
        .namespace(Strings.nullToEmpty(componentGroup)).version(componentVersion).find()
        .map(Stream::of).orElseGet(Stream::empty);
  }
}
