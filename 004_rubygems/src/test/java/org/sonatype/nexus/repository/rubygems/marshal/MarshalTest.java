/*
 * Checks the Marshal reader and writer against bytes Ruby produced. Fixture files and literal byte
 * strings are loaded, values are dumped back to the same bytes, and malformed input or an
 * unsupported Java object raises IOException. Byte literals are Latin-1 strings, so each char
 * becomes exactly one byte.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.io.ByteStreams;
import com.google.common.primitives.Bytes;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class MarshalTest
{
  /**
   * Reads a classpath resource beside this class; SpecsIndexTest reuses it.
   */
  static byte[] resource(final String name) throws IOException {
    try (InputStream in = MarshalTest.class.getResourceAsStream(name)) {
      return ByteStreams.toByteArray(in);
    }
  }

  /**
   * ISO-8859-1 maps each char 0 to 255 to the byte of the same value, so the octal escapes become
   * exactly those bytes.
   */
  private static byte[] bytes(final String latin1) {
    return latin1.getBytes(StandardCharsets.ISO_8859_1);
  }

  @Test
  public void rubyBytesLoadAndDumpedBytesLoadBack() throws IOException {
    List<?> specs = (List<?>) Marshal.load(MarshalTest.class.getResourceAsStream("specs.4.8"));
    List<?> rails = (List<?>) specs.get(1);
    assertEquals(Arrays.asList(new RubyString("rails"), new GemVersion("7.1.0.rc1"), new RubyString("ruby")), rails);
    // A repeated reference must load as the same instance: the platform string of entry 0 is the
    // very object in entry 1.
    assertSame(((List<?>) specs.get(0)).get(2), rails.get(2));

    assertEquals(specs, Marshal.load(Marshal.dumpAsInputStream(specs)));
    // dump returns the bytes as a list, matching dumpAsBytes.
    assertEquals(Bytes.asList(Marshal.dumpAsBytes(specs)), Marshal.dump(specs));
  }

  @Test
  public void integersAsRubyWritesThem() throws IOException {
    // Longs plus one BigInteger; list equality means loading must give back Long and BigInteger
    // objects, since an Integer never equals a Long.
    List<Object> numbers = Arrays.asList(0L, 1L, 122L, 123L, -1L, -123L, -124L, 255L, 256L, -256L, -257L, 65536L,
        (1L << 30) - 1, 1L << 30, -(1L << 30), -(1L << 30) - 1, 1L << 40, BigInteger.ONE.shiftLeft(70).negate());
    byte[] ruby = bytes("\4\b[\27i\0i\6i\177i\1{i\372i\200i\377\204i\1\377i\2\0\1i\377\0i\376\377\376"
        + "i\3\0\0\1i\4\377\377\377?l+\7\0\0\0@i\374\0\0\0\300l-\7\1\0\0@l+\b\0\0\0\0\0\1"
        + "l-\n\0\0\0\0\0\0\0\0@\0");
    assertArrayEquals(ruby, Marshal.dumpAsBytes(numbers));
    assertEquals(numbers, Marshal.load(ruby));
  }

  @Test
  public void stringsSymbolsAndObjectsKeepTheirForm() throws IOException {
    Map<Symbol, Object> hash = new LinkedHashMap<>();
    hash.put(Symbol.create("a"), null);
    hash.put(Symbol.create("b"), true);
    hash.put(Symbol.create("c"), false);
    // A RawString for a string with no encoding, and RubyStrings for UTF-8, ISO-8859-1 and
    // US-ASCII strings. Then the same symbol twice, and a hash with nil, true and false values.
    List<Object> expected = Arrays.asList(new RawString(new byte[]{'a'}), new RubyString("\u00fc"),
        new RubyString("x", StandardCharsets.ISO_8859_1), Symbol.create("sym"), Symbol.create("sym"), hash,
        new RubyString("s", StandardCharsets.US_ASCII));
    byte[] ruby = bytes("\4\b[\f\"\6aI\"\7\303\274\6:\6ETI\"\6x\6:\rencoding\"\17ISO-8859-1:\bsym;\7"
        + "{\b:\6a0:\6bT:\6cFI\"\6s\6;\0F");
    assertEquals(expected, Marshal.load(ruby));
    // This round trip compares values, not bytes.
    assertEquals(expected, Marshal.load(Marshal.dumpAsBytes(expected)));

    // an object, and a string in an encoding this JVM lacks, come back byte for byte
    for (String same : new String[]{
        "\4\bo:\22Gem::Platform\b:\t@cpuI\"\13x86_64\6:\6ET:\b@osI\"\nlinux\6;\7T:\r@version0",
        "\4\bI\"\6x\6:\rencoding\"\rUTF8-MAC"}) {
      assertArrayEquals(bytes(same), Marshal.dumpAsBytes(Marshal.load(bytes(same))));
    }
  }

  @Test
  public void timeAndRequirementFromRuby() throws IOException {
    List<?> loaded = (List<?>) Marshal.load(resource("time_requirement.4.8"));
    // formatted prints nine fractional digits and a +0000 offset.
    assertEquals("2020-03-01 12:30:45.123000000 +0000", ((RubyTime) loaded.get(0)).formatted());
    assertEquals(">= 1.0,< 2", ((GemRequirement) loaded.get(1)).display());
    // A RubyTime and a GemRequirement must also survive dump and load.
    assertEquals(loaded, Marshal.load(Marshal.dumpAsBytes(loaded)));
  }

  @Test
  public void badInputIsAnIOException() {
    // Each string is malformed in its own way. Each must raise IOException; an unchecked exception
    // would escape the catch and fail the test.
    for (String bad : new String[]{"\4\t0", "\4\b[\7i\6", "\4\bf\0061", "\4\bu:\6X\0", "\4\bU:\6X0"}) {
      try {
        Marshal.load(bytes(bad));
        fail(bad);
      }
      catch (IOException expected) {
        // expected
      }
    }
    try {
      // A plain Object has no Marshal form, so dumping it must fail with IOException.
      Marshal.dumpAsBytes(new Object());
      fail();
    }
    catch (IOException expected) {
      // expected
    }
  }
}
