/*
 * Holds a Bundler dependency as one list of strings: the gem name first, then its version
 * constraints.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * A RubyGems {@code Dependency} object.
 */
public class BundlerDependency
    implements Marshaled<Object>
{
  private List<String> data = new LinkedList<>();

  /**
   * For example, ("rack", ">= 1.0", "< 3") stores [rack, >= 1.0, < 3].
   */
  BundlerDependency(String name, String... versionConstraints) {
    this.data.add(name);
    this.data.addAll(Arrays.asList(versionConstraints));
  }

  @Override
  public Object marshalDump() {
    return data;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void marshalLoad(Object data) {
    // Replaces the whole list with the loaded object, which must be a list of strings.
    this.data = (List<String>) data;
  }
}
