// Stand-in for the host's request parameters.
package org.sonatype.nexus.repository.view;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Query parameters in the order given; a name may repeat.
 */
public class Parameters
    implements Iterable<Map.Entry<String, String>>
{
  private final List<Map.Entry<String, String>> entries = new ArrayList<>();

  void add(final String name, final String value) {
    entries.add(new SimpleImmutableEntry<>(name, value));
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override
  public Iterator<Map.Entry<String, String>> iterator() {
    return entries.iterator();
  }
}
