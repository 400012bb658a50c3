// Stand-in for the host's entity id built from its string value.
package org.sonatype.nexus.common.entity;

import java.util.Objects;

/**
 * An entity id held as its string value.
 */
public class DetachedEntityId
    implements EntityId
{
  private final String value;

  public DetachedEntityId(final String value) {
    this.value = Objects.requireNonNull(value);
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof EntityId && value.equals(((EntityId) o).getValue());
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return value;
  }
}
