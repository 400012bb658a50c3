/*
 * Exposes static entry points that turn objects into Ruby Marshal bytes and back. Each call
 * creates a new MarshalDump or MarshalLoad, so no state is shared between calls.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import com.google.common.primitives.Bytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Provides helper methods for talking with Ruby Marshals.
 */
public class Marshal
{
  private Marshal() {
    // empty
  }

  /**
   * Returns the dumped bytes as a List of Byte objects rather than an array.
   */
  public static List<Byte> dump(final Object object) throws IOException {
    return Bytes.asList(dumpAsBytes(object));
  }

  public static InputStream dumpAsInputStream(final Object object) throws IOException {
    return new ByteArrayInputStream(dumpAsBytes(object));
  }

  public static byte[] dumpAsBytes(final Object object) throws IOException {
    return new MarshalDump().toBytes(object);
  }

  public static Object load(final InputStream is) throws IOException {
    return new MarshalLoad().fromBytes(is);
  }

  /**
   * Decodes the stream and returns it as the requested Marshaled type instead of a plain Object.
   */
  public static <T extends Marshaled<?>>  T loadAs(final InputStream is, final Class<T> clazz) throws IOException {
    return new MarshalLoad().fromBytesAs(is, clazz);
  }

  public static Object load(final byte[] bytes) throws IOException {
    return new MarshalLoad().fromBytes(bytes);
  }

  public static <T extends Marshaled<?>> T loadAs(final byte[] bytes, final Class<T> clazz) throws IOException {
    return new MarshalLoad().fromBytesAs(bytes, clazz);
  }
}
