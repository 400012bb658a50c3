package org.sonatype.nexus.repository.rubygems.marshal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Ruby String wrapper whose instance variables carry the encoding, as Ruby's Marshal format
 * expects for strings.
 */
public class RubyString
    extends IVar<RawString>
{
  public RubyString(final String string) {
    this(new RawString(string, RawString.UTF8));
  }

  public RubyString(final String string, final Charset charset) {
    this(new RawString(string, charset));
  }

  public RubyString(final RawString instance) {
    super(instance);
    // UTF-8 and ASCII are flagged by the short "E" ivar (true or false); any other charset is
    // written by name under "encoding"; a binary string (no charset) gets neither.
    if (instance.getCharset() != null && (
        !instance.getCharset().equals(RawString.UTF8)
            && !instance.getCharset().equals(StandardCharsets.US_ASCII)
    )) {
      put(Symbol.create("encoding"), new RubyString(instance.getCharset().name()));
    }
    else if (instance.getCharset() != null) {
      put(Symbol.create("E"), instance.getCharset().equals(RawString.UTF8));
    }
  }

  /**
   * Null in gives null out, so optional fields can be passed straight through.
   */
  public static RubyString create(final String string) {
    if (string == null) {
      return null;
    }
    return new RubyString(string);
  }

  @Override
  public String toString() {
    return getInstance().toString();
  }
}
