// Stand-in for the host's default component finder (orient storage): finds the component by its id.
package org.sonatype.nexus.repository.storage;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.repository.Repository;

/**
 * The finder for formats without one of their own.
 */
public class DefaultComponentFinder
    implements ComponentFinder
{
  @Override
  public List<Component> findMatchingComponents(final Repository repository,
                                                final String componentId,
                                                final String componentGroup,
                                                final String componentName,
                                                final String componentVersion)
  {
    List<Component> components = new ArrayList<>();
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      tx.begin();
      Component component = tx.findComponent(new DetachedEntityId(componentId));
      if (component != null) {
        components.add(component);
      }
    }
    return components;
  }
}
