package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

/**
 * Represents the internal data structure of the compact index forms {@code specs.4.8}, {@code latest_specs.4.8} and
 * {@code prerelease_specs.4.8}
 *
 * Is it a list of 3 elements {@code name:String, version:Version, platform:String} like:
 * <pre>{@code
 *   [
 *     ["rake", #<Version ...>, "bundle"],
 *     ["bundle", #<Version ...>, "bundle"]
 *   ]
 * }</pre>
 */
public class SpecsIndex implements Marshaled<Object>
{
  public final static int NAME = 0;

  public final static int VERSION = 1;

  public final static int PLATFORM = 2;

  public final static SpecsIndex EMPTY = new SpecsIndex(Collections.emptyList());

  /**
   * A linked set keeps insertion order and drops duplicate entries.
   */
  private LinkedHashSet<List<?>> list;

  public SpecsIndex() {
    this.list = new LinkedHashSet<>();
  }

  public SpecsIndex(Collection<List<?>> list) {
    this.list = new LinkedHashSet<>(list);
  }

  public void merge(Collection<List<?>> more) {
    this.list.addAll(more);
  }

  /**
   * Keeps only the highest version for each name and platform pair. The result follows hash-map
   * order, not input order.
   */
  public SpecsIndex toLatest() throws IOException {

    Map<List<String>, List<?>> merged = new HashMap<>();

    for (List<?> item : list) {
      List<String> key = Arrays.asList(item.get(NAME).toString(), item.get(PLATFORM).toString());
      List<?> other = merged.get(key);
      if (other == null || ((GemVersion) item.get(VERSION)).compareTo((GemVersion)other.get(VERSION)) > 0) {
        merged.put(key, item);
      }
    }

    return new SpecsIndex(merged.values());
  }

  /**
   * Add the relevant data from the {@code gem} to the collection.
   */
  public void add(GemCoordinate gem) {
    List<?> data = gem.toList();
    if (!list.contains(data)) {
      list.add(data);
    }
  }

  /**
   * Remove all data associated with the {@code gem} from the collection.
   */
  public boolean remove(GemCoordinate gem) {
    return list.remove(gem.toList());
  }

  /**
   * Remove all data associated with the gem with {@code name} and {@code version} from the collection.
   */
  public void removeAll(String name, GemVersion version) {
    // Stored names are RubyString, so a plain String would never match.
    RubyString rname = new RubyString(name);
    list.removeIf(entry -> entry.get(NAME).equals(rname) && entry.get(VERSION).equals(version));
  }

  /**
   * Returns the live set, so changes to it alter this index.
   */
  public Collection<List<?>> getList() {
    return list;
  }

  @Override
  public Object marshalDump() {
    return this.list;
  }

  @Override
  public void marshalLoad(Object data) {
    this.list = new LinkedHashSet<>((Collection<List<?>>) data);
  }

  @Override
  public String toString() {
    return list.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SpecsIndex that = (SpecsIndex) o;
    return Objects.equals(list, that.list);
  }

  @Override
  public int hashCode() {
    return list != null ? list.hashCode() : 0;
  }
}
