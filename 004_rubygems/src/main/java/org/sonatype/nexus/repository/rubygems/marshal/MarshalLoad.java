/*
 * Rebuilds Ruby Marshal bytes as Java objects. fromBytes checks the header and then recurses
 * through read, which dispatches on each type byte. Symbols and objects go into two per-instance
 * tables that ";" and "@" links index into, so registration order must follow Ruby's numbering;
 * this is why one instance reads one graph. Values wrapped in "I" are rebuilt by readWithVariables
 * as RubyString, RubyTime or IVar, and fromBytesAs then turns the root into a requested Marshaled
 * class.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads Ruby Marshal 4.8 bytes into an object graph. One instance reads one graph.
 */
class MarshalLoad
{
  /**
   * Names of the instance variables Ruby uses to carry a String's encoding.
   */
  private static final Symbol E = Symbol.create("E");

  private static final Symbol ENCODING = Symbol.create("encoding");

  private final List<Symbol> symbols = new ArrayList<>();

  /**
   * Objects in the order Ruby numbers them for {@code @} links.
   */
  private final List<Object> objects = new ArrayList<>();

  private DataInputStream in;

  Object fromBytes(final InputStream is) throws IOException {
    in = new DataInputStream(new BufferedInputStream(is));
    int major = in.readUnsignedByte();
    int minor = in.readUnsignedByte();
    // Accepts formats 4.0 through 4.8.
    if (major != 4 || minor > 8) {
      throw new IOException("unsupported marshal format " + major + "." + minor);
    }
    return read();
  }

  Object fromBytes(final byte[] bytes) throws IOException {
    return fromBytes(new ByteArrayInputStream(bytes));
  }

  /**
   * Returns the root if it already is a {@code clazz}, else a new {@code clazz} loaded from the root.
   */
  @SuppressWarnings("unchecked")
  <T extends Marshaled<?>> T fromBytesAs(final InputStream is, final Class<T> clazz) throws IOException {
    // A root built under "U" can already be the requested class, for example a GemVersion.
    // Otherwise a no-arg constructor, even a private one, is made to marshalLoad the root.
    Object root = fromBytes(is);
    if (clazz.isInstance(root)) {
      return clazz.cast(root);
    }
    try {
      Constructor<T> constructor = clazz.getDeclaredConstructor();
      constructor.setAccessible(true);
      T result = constructor.newInstance();
      ((Marshaled<Object>) result).marshalLoad(root);
      return result;
    }
    catch (ReflectiveOperationException e) {
      throw new IOException("can not create " + clazz.getName(), e);
    }
  }

  <T extends Marshaled<?>> T fromBytesAs(final byte[] bytes, final Class<T> clazz) throws IOException {
    return fromBytesAs(new ByteArrayInputStream(bytes), clazz);
  }

  private Object read() throws IOException {
    int type = in.readUnsignedByte();
    switch (type) {
      case '0':
        return null;
      case 'T':
        return Boolean.TRUE;
      case 'F':
        return Boolean.FALSE;
      case 'i':
        // Fixnums come back as Long and are not registered, since Ruby gives them no object
        // number.
        return readLong();
      case 'l':
        return register(readBignum());
      case ':':
        // Symbols are numbered in their own table, separate from objects.
        Symbol symbol = Symbol.create(new String(readBytes(), StandardCharsets.UTF_8));
        symbols.add(symbol);
        return symbol;
      case ';':
        // An index out of range throws IndexOutOfBoundsException from the list.
        return symbols.get((int) readLong());
      case '@':
        return objects.get((int) readLong());
      case '"':
        return register(new RawString(readBytes()));
      case 'I':
        return readWithVariables();
      case '[':
        // The list is registered before its elements, so its number precedes theirs and an
        // element's "@" link to the list resolves.
        List<Object> list = register(new ArrayList<>());
        for (long i = readLong(); i > 0; i--) {
          list.add(read());
        }
        return list;
      case '{':
      case '}':
        Map<Object, Object> map = register(new LinkedHashMap<>());
        readPairs(map);
        if (type == '}') {
          // For "}", the default value is read to advance the stream and then discarded.
          read(); // the default value is dropped
        }
        return map;
      case 'u':
        Symbol userDefClass = readSymbol();
        if (!"Time".equals(userDefClass.name)) {
          throw new IOException("unsupported user-defined class " + userDefClass.name);
        }
        Time time = new Time();
        time.marshalLoad(readBytes());
        return register(time);
      case 'U':
        // Registered before its data is read, so that its object number comes first.
        UserMarshaled<Object> userMarshaled = register(newUserMarshaled(readSymbol().name));
        Object data = read();
        if (!(data instanceof List) || ((List<?>) data).size() != 1) {
          throw new IOException("unsupported data for " + userMarshaled.className.name);
        }
        userMarshaled.marshalLoad(((List<?>) data).get(0));
        return userMarshaled;
      case 'o':
        Symbol objectClass = readSymbol();
        Map<Object, Object> variables = new LinkedHashMap<>();
        RubyBasicObject<?> object = register(new RubyBasicObject<>(objectClass, variables));
        readPairs(variables);
        return object;
      default:
        throw new IOException("unsupported marshal type '" + (char) type + "'");
    }
  }

  @SuppressWarnings("unchecked")
  private static UserMarshaled<Object> newUserMarshaled(final String className) {
    if ("Gem::Version".equals(className)) {
      return new GemVersion();
    }
    if ("Gem::Requirement".equals(className)) {
      return (UserMarshaled) new GemRequirement();
    }
    return new UserMarshaled<>(className);
  }

  /**
   * {@code I}: an object and its instance variables. A String becomes a {@link RubyString} with its
   * charset, a Time a {@link RubyTime}. As in Ruby, a Time takes its object number after its variables.
   */
  private Object readWithVariables() throws IOException {
    // slot is the object number that the inner read, if it registers, will take.
    int slot = objects.size();
    Object object = read();
    boolean userDef = object instanceof UserDefMarshaled;
    if (userDef) {
      // A Time is taken out of the table here and re-added at the end, after the objects inside
      // its variables.
      objects.remove(slot);
    }
    Map<Object, Object> variables = new LinkedHashMap<>();
    readPairs(variables);

    IVar<?> result;
    if (object instanceof RawString) {
      // A known encoding is moved into the RubyString's charset; an unknown one is kept as a plain
      // variable, and the charset is null.
      Charset charset = charset(variables);
      if (charset != null) {
        variables.remove(E);
        variables.remove(ENCODING);
      }
      result = new RubyString(new RawString(((RawString) object).getBytes(), charset));
    }
    else if (object instanceof Time) {
      RubyTime rubyTime = new RubyTime();
      // Clears whatever variables a new RubyTime starts with, so only the ones read remain.
      rubyTime.getData().clear();
      rubyTime.setInstance((Time) object);
      result = rubyTime;
    }
    else if (object instanceof Symbol) {
      // A symbol's variables are read and dropped; the symbol itself is returned.
      return object;
    }
    else {
      result = new IVar<>(object);
    }
    for (Map.Entry<Object, Object> variable : variables.entrySet()) {
      // Every key must be a Symbol, or the cast throws ClassCastException.
      result.put((Symbol) variable.getKey(), variable.getValue());
    }

    if (userDef) {
      objects.add(result);
    }
    else if (slot < objects.size() && objects.get(slot) == object) {
      objects.set(slot, result);
    }
    return result;
  }

  /**
   * E true is UTF-8, E false US-ASCII; an {@code encoding} name Java does not know, or binary, gives null.
   */
  private static Charset charset(final Map<Object, Object> variables) {
    // E wins over encoding.
    Object e = variables.get(E);
    if (e != null) {
      return Boolean.TRUE.equals(e) ? RawString.UTF8 : StandardCharsets.US_ASCII;
    }
    Object name = variables.get(ENCODING);
    if (name == null || !Charset.isSupported(name.toString())) {
      return null;
    }
    return Charset.forName(name.toString());
  }

  private void readPairs(final Map<Object, Object> map) throws IOException {
    for (long i = readLong(); i > 0; i--) {
      // The key is read before the value; a duplicate key keeps the later value.
      map.put(read(), read());
    }
  }

  private Symbol readSymbol() throws IOException {
    Object symbol = read();
    if (!(symbol instanceof Symbol)) {
      throw new IOException("symbol expected, got " + symbol);
    }
    return (Symbol) symbol;
  }

  /**
   * Sign, length in 16-bit words, little-endian magnitude; a Long when it fits.
   */
  private Number readBignum() throws IOException {
    int sign = in.readUnsignedByte();
    // The length is counted in 16-bit words, so the byte count is twice the word count.
    byte[] bytes = new byte[(int) readLong() * 2];
    in.readFully(bytes);
    byte[] bigEndian = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      bigEndian[i] = bytes[bytes.length - 1 - i];
    }
    BigInteger value = new BigInteger(1, bigEndian);
    value = sign == '-' ? value.negate() : value;
    // Little-endian bytes 00 00 00 80 reverse to 2^31, which comes back as a Long.
    return value.bitLength() < 64 ? (Number) value.longValue() : value;
  }

  private byte[] readBytes() throws IOException {
    byte[] bytes = new byte[(int) readLong()];
    in.readFully(bytes);
    return bytes;
  }

  /**
   * Marshal's compact int, see {@link MarshalDump}.
   */
  private long readLong() throws IOException {
    int count = in.readByte();
    if (count == 0) {
      return 0;
    }
    // One-byte forms: 6 through 127 give 1 through 122, and -128 through -6 give -123 through -1.
    if (count > 4) {
      return count - 5;
    }
    if (count < -4) {
      return count + 5;
    }
    // Starting from all ones for a negative count keeps the sign extension. Count -1 with 0x84
    // gives -124.
    long value = count > 0 ? 0 : -1;
    for (int i = 0; i < Math.abs(count); i++) {
      value &= ~(0xffL << (8 * i));
      value |= (long) in.readUnsignedByte() << (8 * i);
    }
    return value;
  }

  /**
   * An object's number is its position in this list.
   */
  private <T> T register(final T object) {
    objects.add(object);
    return object;
  }
}
