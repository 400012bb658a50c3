/*
 * Base for objects marshaled as a class-name symbol plus user-defined data; toString shows only
 * that class name, as in #<Time>.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

public abstract class UserDefMarshaled<T> extends RubyBasicObject<T> implements Marshaled<byte[]>
{
  UserDefMarshaled(String className, T data) {
    this(Symbol.create(className), data);
  }

  UserDefMarshaled(Symbol className, T data) {
    super(className, data);
  }

  @Override
  public String toString() {
    return new StringBuilder("#<").append(className.name).append(">").toString();
  }
}
