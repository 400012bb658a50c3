// Stand-in for the host's request headers.
package org.sonatype.nexus.repository.view;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/**
 * Header values by case-insensitive name.
 */
public class Headers
{
  private final Map<String, List<String>> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  void add(final String name, final String value) {
    values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  /**
   * Every value of the header, or null when it is absent.
   */
  @Nullable
  public List<String> getAll(final String name) {
    return values.get(name);
  }
}
