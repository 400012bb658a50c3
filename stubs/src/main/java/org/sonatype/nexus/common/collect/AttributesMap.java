// Stand-in for the host's attribute map: a typed view over a plain map.
package org.sonatype.nexus.common.collect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Attributes keyed by name, or by class for the {@code Class} forms.
 */
public class AttributesMap
{
  protected final Map<String, Object> backing;

  public AttributesMap() {
    this(new LinkedHashMap<>());
  }

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = backing;
  }

  public Map<String, Object> backing() {
    return backing;
  }

  /**
   * A null key is not checked in this stub, unlike the host's attribute map, which rejects it with
   * a NullPointerException.
   */
  @Nullable
  public Object get(final String key) {
    return backing.get(key);
  }

  @Nullable
  public <T> T get(final String key, final Class<T> type) {
    return type.cast(backing.get(key));
  }

  public Object get(final String key, final Object defaultValue) {
    Object value = backing.get(key);
    return value != null ? value : defaultValue;
  }

  @Nullable
  public <T> T get(final Class<T> type) {
    return get(type.getName(), type);
  }

  public <T> T require(final String key, final Class<T> type) {
    T value = get(key, type);
    if (value == null) {
      throw new IllegalStateException("Missing attribute: " + key);
    }
    return value;
  }

  public <T> T require(final Class<T> type) {
    return require(type.getName(), type);
  }

  @Nullable
  public Object set(final String key, @Nullable final Object value) {
    return value == null ? backing.remove(key) : backing.put(key, value);
  }

  @Nullable
  public <T> T set(final Class<T> type, @Nullable final T value) {
    return type.cast(set(type.getName(), value));
  }

  @Nullable
  public Object remove(final String key) {
    return backing.remove(key);
  }

  public boolean contains(final String key) {
    return backing.containsKey(key);
  }

  public boolean contains(final Class<?> type) {
    return contains(type.getName());
  }

  /**
   * A live view of the keys: removing through it removes the attribute.
   */
  public Set<String> keys() {
    return backing.keySet();
  }

  public boolean isEmpty() {
    return backing.isEmpty();
  }

  public void clear() {
    backing.clear();
  }

  @Override
  public String toString() {
    return backing.toString();
  }
}
