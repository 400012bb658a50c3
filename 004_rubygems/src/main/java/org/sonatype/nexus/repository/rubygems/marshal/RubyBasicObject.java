package org.sonatype.nexus.repository.rubygems.marshal;

/**
 * A Ruby object of a named class; as a plain object ({@code o}) its data is the map of its instance
 * variables.
 */
public class RubyBasicObject<T>
    extends BasicObject<T>
{
  final Symbol className;

  RubyBasicObject(final Symbol className, final T data) {
    super(data);
    this.className = className;
  }

  @Override
  public boolean equals(final Object o) {
    return super.equals(o) && className.equals(((RubyBasicObject<?>) o).className);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + className.hashCode();
  }

  @Override
  public String toString() {
    return "#<" + className.name + " " + getData() + ">";
  }
}
