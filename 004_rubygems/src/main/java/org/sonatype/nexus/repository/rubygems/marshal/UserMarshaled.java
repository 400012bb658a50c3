package org.sonatype.nexus.repository.rubygems.marshal;

/**
 * A Ruby object that marshals through {@code marshal_dump}/{@code marshal_load} (type {@code U}). Its
 * data travels as the only element of an Array, as Gem::Version and Gem::Requirement write it.
 */
public class UserMarshaled<T>
    extends RubyBasicObject<T>
    implements Marshaled<T>
{
  public UserMarshaled(final String className) {
    super(Symbol.create(className), null);
  }

  @Override
  public T marshalDump() {
    return getData();
  }

  @Override
  public void marshalLoad(final T data) {
    setData(data);
  }
}
