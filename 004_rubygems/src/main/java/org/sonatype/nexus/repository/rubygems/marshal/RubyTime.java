/*
 * Wraps a packed Time in an IVar and adds the instance variables that carry what the eight bytes
 * cannot hold. Sub-microsecond digits go into nano_num/nano_den and submicro. A zone that is
 * neither UTC nor the JVM default goes into offset and, where it has a readable name, zone. from()
 * parses gemspec date strings into UTC times. getDateTime() decodes the Time and re-applies any
 * stored offset and zone, and formatted() prints the result.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Arrays;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.tz.FixedDateTimeZone;

/**
 * {@link Time} marshaling with included {@link RawString} vars where rubygems requires it:
 * The IVars:
 * <ul>
 *   <li>zone
 *   <li>submicro
 * </ul>
 */
public class RubyTime extends IVar<Time>
{
  private final static Pattern TIME_OFFSET_PATTERN =
      Pattern.compile("([\\+-])(\\d\\d):(\\d\\d)(?::(\\d\\d))?");
  private static final Symbol OFFSET = Symbol.create("offset");
  private static final Symbol ZONE = Symbol.create("zone");
  private static DateTimeFormatter OUTPUT_FORMAT =
      DateTimeFormat.forPattern("Y-MM-dd HH:mm:ss.SSSSSSSSS Z");
  private static DateTimeFormatter GEMSPEC_DATE_FORMAT;

  static {
    final String[] formats = new String[]{
        "Y-MM-dd HH:mm:ss.SSSSSSSSS Z",
        "Y-MM-dd HH:mm:ss Z",
        "Y-MM-dd"
    };

    final DateTimeFormatterBuilder builder = new DateTimeFormatterBuilder();
    // Each layout is appended as an optional parser, so date-only strings and ones with seconds or
    // nanoseconds all parse with this one formatter.
    Arrays.stream(formats).map(s -> DateTimeFormat.forPattern(s).getParser()).forEach(builder::appendOptional);

    // Strings that carry no offset, such as "2015-03-02", are read as UTC midnight.
    GEMSPEC_DATE_FORMAT = builder.toFormatter().withZoneUTC();
  }

  public RubyTime() {
    this(DateTime.now().toDateTime(DateTimeZone.UTC));
  }

  public RubyTime(final DateTime dateTime) {
    this(dateTime, 0L);
  }

  public RubyTime(final DateTime dateTime, final long nsec) {
    super(new Time(dateTime, nsec));

    // Only the last three digits, below one microsecond, are kept here; the microseconds go into
    // the packed Time bytes.
    long nanosec = nsec % 1000L;
    if (nanosec != 0) {
      put(Symbol.create("nano_num"), nanosec);
      put(Symbol.create("nano_den"), 1);
    }

    // Two packed decimal digits per byte. For nsec 1234567, nanosec is 567, byte 1 gets 7<<4 =
    // 0x70 and byte 0 gets 0x56. If the last digit is zero, only one byte is written.
    byte[] submicro = new byte[2];
    int len = 2;
    submicro[1] = (byte) ((nanosec % 10L) << 4);
    submicro[0] = (byte) ((nanosec /= 10L) % 10L);
    submicro[0] |= ((nanosec /= 10L) % 10L) << 4;
    if (submicro[1] == 0) {
      len = 1;
    }
    put(Symbol.create("submicro"), new RawString(Arrays.copyOf(submicro, len)));

    // Time.mdump stores UTC and non-default zones alike as UTC, so only these zones need an
    // explicit offset to be restored.
    if ((dateTime.getZone() != DateTimeZone.UTC) &&
        !dateTime.getZone().equals(DateTimeZone.getDefault())) {
      final long offset = dateTime.getZone().getOffset(dateTime.getMillis());
      // The offset is stored in seconds; getDateTime multiplies it back to milliseconds.
      put(OFFSET, offset / 1000L);

      final String zone = dateTime.getZone().getShortName(dateTime.getMillis());
      // Numeric names like "+05:30" are not stored, because the offset alone rebuilds that zone.
      if (!TIME_OFFSET_PATTERN.matcher(zone).matches()) {
        put(ZONE, new RawString(zone));
      }
    }
  }

  public static RubyTime today() {
    final DateTime today = DateTime.now().toDateTime(DateTimeZone.UTC).withTimeAtStartOfDay();
    return new RubyTime(new DateTime(today.getMillis(), DateTimeZone.UTC));
  }

  @Nullable
  public static RubyTime from(String dateString) {
    if (dateString == null) {
      return null;
    }
    // Turns a trailing "Z" into " Z" so it fits the space-separated layouts, e.g. "2015-03-02
    // 00:00:00Z" becomes "2015-03-02 00:00:00 Z".
    if (dateString.endsWith("Z") && !dateString.endsWith(" Z")) {
      dateString = dateString.replace("Z", " Z");
    }
    try {
      return new RubyTime(
          DateTime.parse(dateString, GEMSPEC_DATE_FORMAT).toDateTime(DateTimeZone.UTC)
      );
    }
    catch (IllegalArgumentException ex) {
      // An unparseable string gives null, the same as null input.
      return null;
    }
  }

  /**
   * With no name, a stored offset gives a plain offset zone, and no offset gives null, which keeps
   * the zone Time decoded. A name gives a fixed zone under that name, with offset 0 if none was
   * stored.
   */
  private static DateTimeZone timeZoneWithOffset(final String zoneName, Long offset) {
    if (zoneName == null || zoneName.isEmpty()) {
      if (offset != null) {
        return DateTimeZone.forOffsetMillis(offset.intValue());
      }
      return null;
    }
    final int off = offset == null ? 0 : offset.intValue();
    return new FixedDateTimeZone(zoneName, null, off, off);
  }

  DateTime getDateTime() {
    DateTime time = getInstance().getDateTime();

    Long offset = (Long) get(OFFSET);
    if (offset != null) {
      offset = offset * 1000L;
    }

    final Object zone = get(ZONE);
    final DateTimeZone timeZone = timeZoneWithOffset(zone == null ? null : zone.toString(), offset);
    if (timeZone != null) {
      time = time.toDateTime(timeZone);
    }

    return time;
  }

  public String formatted() {
    return getDateTime().toString(OUTPUT_FORMAT);
  }
}
