/*
 * Represents one Bundler gem entry as a map keyed by Symbols, built either from a coordinate or
 * gemspec, or from a loaded Marshal map. Every path into the object ends in marshalLoad, which
 * joins each dependency's constraints into one string and derives the id. Equality and hashing use
 * only that id, so other fields such as the checksum or the dependencies do not affect them.
 * Setters add optional fields straight into the same map that marshalDump returns.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

/**
 * A Bundler {@code Gem} object.
 */
public class BundlerGem
    implements Marshaled<Object>
{
  /**
   * These Symbols are the keys of the data map and also the names written out when the map is
   * dumped.
   */
  public static final Symbol NAME = Symbol.create("name");

  public static final Symbol NUMBER = Symbol.create("number");

  public static final Symbol PLATFORM = Symbol.create("platform");

  public static final Symbol DEPENDENCIES = Symbol.create("dependencies");

  public static final Symbol RUBYGEMS_VERSION = Symbol.create("rubygems_version");

  public static final Symbol RUBY_VERSION = Symbol.create("ruby_version");

  public static final Symbol CHECKSUM = Symbol.create("checksum");

  public static final Symbol CREATED_AT = Symbol.create("created_at");

  /**
   * The live map returned by marshalDump; it stays null until marshalLoad runs, so marshalLoad
   * must be called first on objects made with the no-argument constructor.
   */
  private Map<Symbol, Object> data;

  /**
   * id is used to compare this object with other BundleGems.
   */
  private String id;

  BundlerGem() {
    // data is supplied later through marshalLoad
  }

  public BundlerGem(final GemCoordinate coordinate) {
    this(coordinate, new LinkedList<>());
  }

  private BundlerGem(final GemCoordinate coordinate, final List<BundlerDependency> dependencies) {
    this(coordinate.getName(), coordinate.getGemVersion().getVersion(), coordinate.getPlatform(), dependencies);
  }

  @VisibleForTesting
  BundlerGem(final String name, final String version, final String platform) {
    this(name, version, platform, new LinkedList<>());
  }

  /**
   * Builds the map and routes it through marshalLoad, so the id and dependency normalisation come
   * from the same code as a loaded gem.
   */
  private BundlerGem(final String name, final String version, final String platform,
                     final List<BundlerDependency> dependencies) {
    Map<Object, Object> gemData = new LinkedHashMap<>();
    gemData.put(NAME, new RubyString(name));
    gemData.put(NUMBER, new RubyString(version));
    gemData.put(PLATFORM, new RubyString(platform));
    gemData.put(DEPENDENCIES, dependencies);

    marshalLoad(gemData);
  }

  public BundlerGem(final GemSpecification gemspec) {
    this(gemspec.getCoordinate(), gemspec.getBundlerDependencies());
  }

  public void setRubyVersion(final GemRequirement version) {
    Preconditions.checkNotNull(version);
    // Stores the constraints as a String array, e.g. a requirement of ">= 2.5" becomes [">= 2.5"].
    this.data.put(RUBY_VERSION, version.versionConstraints());
  }

  public void setRubygemsVersion(final GemRequirement version) {
    Preconditions.checkNotNull(version);
    this.data.put(RUBYGEMS_VERSION, version.versionConstraints());
  }

  public void setChecksum(final String checksum) {
    this.data.put(CHECKSUM, checksum);
  }

  public void setCreatedAt(final RubyTime time) {
    // A null time leaves created_at unset instead of storing a null value.
    if (time != null) {
      this.data.put(CREATED_AT, time.formatted());
    }
  }

  public String getName() {
    // Reads the name through toString of whatever object is stored under that key.
    return this.data.get(NAME).toString();
  }

  public String getVersion() {
    return this.data.get(NUMBER).toString();
  }

  @SuppressWarnings("unchecked")
  public void addAll(final List<BundlerDependency> dependencies) {
    // Appends to the current dependency list in place, then reloads so the new entries get their
    // constraints joined like the old ones.
    List<BundlerDependency> currentDependencies = (List<BundlerDependency>) this.data.get(DEPENDENCIES);
    currentDependencies.addAll(dependencies);
    marshalLoad(this.data); // joins the constraints of the added dependencies
  }

  @Override
  @SuppressWarnings("squid:S00112")
  public Object marshalDump() {
    // Returns the internal map itself, so changes made by the caller show up in this gem.
    return this.data;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void marshalLoad(final Object data) {
    this.data = (Map<Symbol, Object>) data;

    // Runs only when a dependencies entry exists; the list is rebuilt entry by entry. Rejoining an
    // entry that is already joined leaves it unchanged.
    this.data.computeIfPresent(DEPENDENCIES, (symbol, o) -> {
      List<?> dependencies = (List<?>) o;
      return dependencies.stream().map(obj -> {
        if (obj instanceof BundlerDependency) {
          List<String> dump = (List<String>) ((BundlerDependency) obj).marshalDump();
          String name = dump.get(0);
          // For example, a dependency holding [rack, >= 1.0, < 3] is reloaded as [rack, ">= 1.0, <
          // 3"].
          String constraints = dump.stream().skip(1).collect(Collectors.joining(", "));
          ((BundlerDependency) obj).marshalLoad(Arrays.asList(name, constraints));
          return obj;
        }
        if (obj instanceof List) { // a raw list of name followed by constraints, joined into a single constraint entry
          // The name keeps its original object, and only the remaining elements are turned into
          // strings and joined.
          IVar<RawString> name = ((List<IVar<RawString>>) obj).get(0);
          IVar<RawString> constraints = new RubyString(
              ((List<IVar<RawString>>) obj).stream()
                  .skip(1)
                  .map(v -> v.getInstance().toString())
                  .collect(Collectors.joining(", ")));
          return Arrays.asList(name, constraints);
        }
        // Entries of any other type pass through as they are.
        return obj;
      }).collect(Collectors.toList());
    });

    // Joins the string forms of name, number and platform with hyphens, e.g. rails, 7.0.0 and ruby
    // give "rails-7.0.0-ruby"; a missing key contributes the text "null".
    id = this.data.get(NAME) + "-" + this.data.get(NUMBER) + "-" + this.data.get(PLATFORM);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    BundlerGem that = (BundlerGem) o;

    // Two gems with the same name, number and platform are equal even if their dependencies or
    // checksums differ.
    return id != null ? id.equals(that.id) : that.id == null;
  }

  @Override
  public int hashCode() {
    // Hashes the same id that equals compares, so both agree.
    return id != null ? id.hashCode() : 0;
  }

  @Override
  public String toString() {
    return this.data.toString();
  }
}
