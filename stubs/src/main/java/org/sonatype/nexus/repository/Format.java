// Stand-in for the host's repository format.
package org.sonatype.nexus.repository;

import java.util.Objects;

/**
 * A repository format, such as "docker".
 */
public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = Objects.requireNonNull(value);
  }

  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Format && value.equals(((Format) o).value);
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
