/*
 * Turns a Java object graph into Ruby Marshal bytes by writing the 4.8 header and then recursing
 * through write, which picks a Marshal type byte by the Java type and calls the integer, symbol,
 * byte and pair helpers. The symbol table persists across calls, so a symbol written once is later
 * written as a ";" link to its index; this is why one instance serves one graph. Objects are
 * always written in full, because no "@" links are emitted.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an object graph as Ruby Marshal 4.8 bytes. One instance writes one graph.
 */
class MarshalDump
{
  /**
   * Every write appends here, and toBytes returns everything written so far.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  /**
   * Symbols already written, by their index for {@code ;} links.
   */
  private final Map<Symbol, Integer> symbols = new HashMap<>();

  /**
   * Marshal header: major version 4, minor version 8.
   */
  byte[] toBytes(final Object object) throws IOException {
    out.write(4);
    out.write(8);
    write(object);
    return out.toByteArray();
  }

  private void write(final Object o) throws IOException {
    if (o == null) {
      out.write('0');
    }
    else if (o instanceof Boolean) {
      out.write((Boolean) o ? 'T' : 'F');
    }
    else if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte
        || o instanceof BigInteger) {
      // Every integer box is widened to BigInteger so that writeInteger alone chooses between
      // Fixnum and Bignum.
      writeInteger(o instanceof BigInteger ? (BigInteger) o : BigInteger.valueOf(((Number) o).longValue()));
    }
    else if (o instanceof String) {
      // A plain Java String goes through the IVar branch as a RubyString, so it gets whatever
      // variables RubyString attaches to it.
      write(new RubyString((String) o));
    }
    else if (o instanceof Symbol) {
      writeSymbol((Symbol) o);
    }
    else if (o instanceof RawString) {
      out.write('"');
      writeBytes(((RawString) o).getBytes());
    }
    else if (o instanceof IVar) {
      IVar<?> ivar = (IVar<?>) o;
      Map<Symbol, Object> variables = ivar.getData();
      // The "I" wrapper is written only when there are variables; with none, the instance is
      // written bare and reads back without its IVar.
      if (!variables.isEmpty()) {
        out.write('I');
      }
      write(ivar.getInstance());
      if (!variables.isEmpty()) {
        writePairs(variables);
      }
    }
    else if (o instanceof UserDefMarshaled) {
      UserDefMarshaled<?> userDef = (UserDefMarshaled<?>) o;
      out.write('u');
      writeSymbol(userDef.className);
      writeBytes(userDef.marshalDump());
    }
    else if (o instanceof UserMarshaled) {
      out.write('U');
      writeSymbol(((UserMarshaled<?>) o).className);
      // The marshalDump value is wrapped in a one-element list, which is exactly the shape
      // MarshalLoad checks for under "U".
      write(Collections.singletonList(((UserMarshaled<?>) o).marshalDump()));
    }
    else if (o instanceof Marshaled) {
      // Any other Marshaled is written as its marshalDump value, with no class tag.
      write(((Marshaled<?>) o).marshalDump());
    }
    else if (o instanceof RubyBasicObject && ((RubyBasicObject<?>) o).getData() instanceof Map) {
      out.write('o');
      writeSymbol(((RubyBasicObject<?>) o).className);
      writePairs((Map<?, ?>) ((RubyBasicObject<?>) o).getData());
    }
    else if (o instanceof Map) {
      out.write('{');
      writePairs((Map<?, ?>) o);
    }
    else if (o instanceof Collection || o instanceof Object[]) {
      Collection<?> items = o instanceof Collection ? (Collection<?>) o : Arrays.asList((Object[]) o);
      out.write('[');
      writeLong(items.size());
      for (Object item : items) {
        write(item);
      }
    }
    else {
      throw new IOException("can not marshal " + o.getClass().getName());
    }
  }

  private void writePairs(final Map<?, ?> map) throws IOException {
    writeLong(map.size());
    for (Map.Entry<?, ?> entry : map.entrySet()) {
      write(entry.getKey());
      write(entry.getValue());
    }
  }

  private void writeSymbol(final Symbol symbol) throws IOException {
    // A new symbol gets the current map size as its index, matching the order in which MarshalLoad
    // appends symbols; the first symbol is 0 and is later written as ";" followed by the byte 0.
    Integer index = symbols.get(symbol);
    if (index != null) {
      out.write(';');
      writeLong(index);
    }
    else {
      symbols.put(symbol, symbols.size());
      out.write(':');
      writeBytes(symbol.name.getBytes(RawString.UTF8));
    }
  }

  /**
   * Fixnum from -2^30 to 2^30-1, else Bignum: sign, length in 16-bit words, little-endian magnitude.
   */
  private void writeInteger(final BigInteger value) throws IOException {
    // A bit length of at most 30 means the value lies between -2^30 and 2^30-1. For 1000 the
    // output is "i", then count 2 and the bytes E8 03.
    if (value.bitLength() <= 30) {
      out.write('i');
      writeLong(value.intValue());
      return;
    }
    // toByteArray may lead with a zero sign byte, which is skipped. For 2^32 the array is 01 00 00
    // 00 00: length 5, so 3 words, then 5 bytes reversed and one zero pad.
    byte[] magnitude = value.abs().toByteArray();
    int start = magnitude[0] == 0 ? 1 : 0;
    int length = magnitude.length - start;
    out.write('l');
    out.write(value.signum() < 0 ? '-' : '+');
    writeLong((length + 1) / 2);
    for (int i = magnitude.length - 1; i >= start; i--) {
      out.write(magnitude[i]);
    }
    if (length % 2 != 0) {
      out.write(0);
    }
  }

  private void writeBytes(final byte[] bytes) throws IOException {
    writeLong(bytes.length);
    out.write(bytes);
  }

  /**
   * Marshal's compact int: 0; 1..122 as n+5; -123..-1 as n-5; else a byte count (±1..4) and the bytes.
   */
  private void writeLong(final long value) {
    // The buffer holds at most four bytes, so the value must fit in a signed 32-bit int.
    if (value == 0) {
      out.write(0);
    }
    else if (value > 0 && value < 123) {
      out.write((int) value + 5);
    }
    else if (value < 0 && value > -124) {
      // -1 becomes 0xFA and -123 becomes -128; -124 falls through to the byte form.
      out.write((int) value - 5);
    }
    else {
      byte[] buffer = new byte[4];
      long rest = value;
      int count = 0;
      // Bytes are emitted low first until what remains is pure sign extension. For -124 the loop
      // stores 0x84, stops with rest -1, and writes count -1 followed by 0x84.
      do {
        buffer[count++] = (byte) rest;
        rest >>= 8;
      }
      while (rest != 0 && rest != -1);
      out.write(value < 0 ? -count : count);
      out.write(buffer, 0, count);
    }
  }
}
