// Stand-in for the host's nested attribute map: child maps write through to their parent.
package org.sonatype.nexus.common.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Attributes whose values may be child maps.
 */
public class NestedAttributesMap
    extends AttributesMap
{
  private final String key;

  public NestedAttributesMap(final String key, final Map<String, Object> backing) {
    super(backing);
    this.key = key;
  }

  public String getKey() {
    return key;
  }

  /**
   * The child map under the key, created and stored when absent.
   */
  @SuppressWarnings("unchecked")
  public NestedAttributesMap child(final String name) {
    Object value = backing.computeIfAbsent(name, k -> new LinkedHashMap<String, Object>());
    return new NestedAttributesMap(name, (Map<String, Object>) value);
  }

  /**
   * A deep copy, so that edits of the copy do not reach this map.
   */
  public NestedAttributesMap copy() {
    return new NestedAttributesMap(key, copyMap(backing));
  }

  private static Map<String, Object> copyMap(final Map<String, Object> map) {
    Map<String, Object> copy = new LinkedHashMap<>();
    map.forEach((k, v) -> copy.put(k, copyValue(v)));
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static Object copyValue(final Object value) {
    if (value instanceof Map) {
      return copyMap((Map<String, Object>) value);
    }
    if (value instanceof Collection) {
      Collection<Object> copy = new ArrayList<>();
      ((Collection<Object>) value).forEach(v -> copy.add(copyValue(v)));
      return copy;
    }
    return value;
  }
}
