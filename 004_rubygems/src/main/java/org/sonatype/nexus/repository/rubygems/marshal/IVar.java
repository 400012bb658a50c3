package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Objects;

/**
 * A Ruby object with instance variables (type {@code I}), such as a String with its encoding.
 */
public class IVar<T>
    extends BasicObjectWithVariables
{
  private T instance;

  IVar(final T instance) {
    this.instance = instance;
  }

  public T getInstance() {
    return instance;
  }

  void setInstance(final T instance) {
    this.instance = instance;
  }

  @Override
  public boolean equals(final Object o) {
    return super.equals(o) && Objects.equals(instance, ((IVar<?>) o).instance);
  }

  @Override
  public int hashCode() {
    return 31 * super.hashCode() + Objects.hashCode(instance);
  }

  @Override
  public String toString() {
    return instance + " " + getData();
  }
}
