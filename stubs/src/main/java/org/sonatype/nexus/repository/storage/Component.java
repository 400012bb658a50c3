// Stand-in for the host's component (orient storage).
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

/**
 * A versioned unit that owns assets.
 */
public class Component
    extends MetadataNode<Component>
{
  private String group;

  private String version;

  @Nullable
  public String group() {
    return group;
  }

  public Component group(final String group) {
    this.group = group;
    return this;
  }

  @Nullable
  public String version() {
    return version;
  }

  public Component version(final String version) {
    this.version = version;
    return this;
  }

  @Override
  Component copy() {
    Component copy = copyInto(new Component());
    copy.group = group;
    copy.version = version;
    return copy;
  }
}
