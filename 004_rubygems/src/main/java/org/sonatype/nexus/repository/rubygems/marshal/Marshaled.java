package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;

/**
 * An object that turns itself into plain Marshal data and back.
 */
public interface Marshaled<T>
{
  T marshalDump();

  void marshalLoad(T data) throws IOException;
}
