package org.sonatype.nexus.repository.rubygems.marshal;

/**
 * A Ruby Symbol, equal to any other symbol with the same name.
 */
public final class Symbol
{
  final String name;

  private Symbol(final String name) {
    this.name = name;
  }

  public static Symbol create(final String name) {
    return new Symbol(name);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Symbol && name.equals(((Symbol) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return ":" + name;
  }
}
