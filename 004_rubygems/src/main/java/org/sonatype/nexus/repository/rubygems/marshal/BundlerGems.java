package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.LinkedList;
import java.util.List;

/**
 * A Bundler list of {@code Gem} objects, most of the methods here are used to edit (filter / add) entries in it.
 */
public class BundlerGems
    implements Marshaled<Object>
{
  public static BundlerGems EMPTY = new BundlerGems();

  private List<BundlerGem> gems = new LinkedList<>();

  /**
   * Entries with the same name, version and platform as an existing gem are ignored, and the first
   * one is kept.
   */
  public void add(final BundlerGem dependency) {
    if (!gems.contains(dependency)) {
      this.gems.add(dependency);
    }
  }

  public void addAll(final List<BundlerGem> dependencies) {
    dependencies.forEach(this::add);
  }

  public List<BundlerGem> getGems() {
    return gems;
  }

  /**
   * Matches on name and version only, so every platform variant of that version is removed.
   */
  public void removeAll(final String name, final String version) {
    this.gems.removeIf(bundlerGem -> bundlerGem.getName().equals(name) &&
        bundlerGem.getVersion().equals(version));
  }

  public void remove(final BundlerGem gem) {
    this.gems.remove(gem);
  }

  @Override
  @SuppressWarnings("squid:S00112")
  public Object marshalDump() {
    return this.gems;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void marshalLoad(final Object data) {
    List<BundlerGem> newList = (List<BundlerGem>) data;
    // Only the first entry decides how the whole list is treated. An empty list is kept as is.
    if (!newList.isEmpty() && !(newList.get(0) instanceof BundlerGem)) {
      // The loaded entries are not BundlerGem instances yet (e.g. a list of lists),
      // so each entry is converted into a BundlerGem
      this.gems = new LinkedList<>();
      for (Object obj : newList) {
        BundlerGem gem = new BundlerGem();
        gem.marshalLoad(obj);
        this.gems.add(gem);
      }
    }
    else {
      this.gems = newList;
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BundlerGems that = (BundlerGems) o;

    return this.gems != null ? this.gems.equals(that.gems) : that.gems == null;
  }

  @Override
  public int hashCode() {
    return this.gems != null ? this.gems.hashCode() : 0;
  }

  @Override
  public String toString() {
    return this.gems.toString();
  }
}
