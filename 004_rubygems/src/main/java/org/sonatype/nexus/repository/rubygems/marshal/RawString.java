/*
 * Holds a Ruby string's bytes with an optional charset, where null means binary. Equality and
 * hashing cover both the bytes and the charset, so the same text under two charsets compares
 * unequal.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * The bytes of a Ruby String without instance variables. A null charset means binary (ASCII-8BIT).
 */
public class RawString
{
  public static final Charset UTF8 = StandardCharsets.UTF_8;

  private final byte[] bytes;

  private final Charset charset;

  /**
   * The charset must not be null here, because String.getBytes(Charset) throws on null.
   */
  public RawString(final String string, final Charset charset) {
    this.bytes = string.getBytes(charset);
    this.charset = charset;
  }

  /**
   * The text as UTF-8 bytes, written without an encoding.
   */
  public RawString(final String string) {
    // The bytes are UTF-8 but the charset stays null, so this equals new RawString(bytes) and not
    // new RawString(string, UTF8).
    this(string.getBytes(UTF8));
  }

  public RawString(final byte[] bytes) {
    this(bytes, null);
  }

  /**
   * Keeps the caller's array itself, without copying it.
   */
  RawString(final byte[] bytes, final Charset charset) {
    this.bytes = bytes;
    this.charset = charset;
  }

  public Charset getCharset() {
    return charset;
  }

  /**
   * Returns the internal array, not a copy.
   */
  byte[] getBytes() {
    return bytes;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RawString that = (RawString) o;
    return Arrays.equals(bytes, that.bytes) && Objects.equals(charset, that.charset);
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(bytes) + Objects.hashCode(charset);
  }

  @Override
  public String toString() {
    // A null charset is decoded as UTF-8 for display only; malformed sequences become replacement
    // characters.
    return new String(bytes, charset == null ? UTF8 : charset);
  }
}
