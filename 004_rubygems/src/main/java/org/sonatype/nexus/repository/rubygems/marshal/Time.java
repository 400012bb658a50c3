/*
 * Packs a DateTime and a nanosecond count into the eight-byte form used for marshaled Time
 * objects, and unpacks it again. The data is two little-endian 32-bit words. The first holds a
 * marker bit, a UTC flag, the year, month, day and hour. The second holds the minute, the second
 * and the microseconds. getDateTime decodes the bytes on every call, and equals and hashCode
 * compare those decoded values.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import com.google.common.base.Preconditions;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

class Time extends UserDefMarshaled<byte[]> {
  Time() {
    this(new DateTime(), 0);
  }

  Time(DateTime dateTime, long nanoSeconds) {
    super("Time", mdump(dateTime, nanoSeconds));
  }

  private static DateTime mload(byte[] bytes) {
    // Any length other than eight is rejected with IllegalArgumentException.
    Preconditions.checkArgument(bytes.length == 8, "marshaled time format differ");
    DateTime dateTime = new DateTime(DateTimeZone.UTC);
    int p = 0, s = 0;

    for (int i = 0; i < 4; i++) {
      p |= (bytes[i] & 0xff) << (8 * i);
    }
    for (int i = 4; i < 8; i++) {
      s |= (bytes[i] & 0xff) << (8 * (i - 4));
    }

    boolean utc = false;
    // With the top bit clear, the first word is taken as plain seconds since the epoch.
    if ((p & (1 << 31)) == 0) {
      dateTime = dateTime.withMillis((long) p * 1000);
    }
    else {
      p &= ~(1 << 31);
      utc = ((p >>> 30) & 0x1) == 1;
      dateTime = dateTime.withYear(((p >>> 14) & 0xffff) + 1900);
      dateTime = dateTime.withMonthOfYear(((p >>> 10) & 0xf) + 1);
      dateTime = dateTime.withDayOfMonth((p >>> 5) & 0x1f);
      dateTime = dateTime.withHourOfDay((p >>> 0) & 0x1f);
      dateTime = dateTime.withMinuteOfHour((s >>> 26) & 0x3f);
      dateTime = dateTime.withSecondOfMinute((s >>> 20) & 0x3f);
      // The low 20 bits hold microseconds, so dividing by 1000 drops the sub-millisecond part. For
      // example, 250300 gives 250 ms.
      dateTime = dateTime.withMillisOfSecond(((s & 0xfffff) / 1000));
    }
    if (!utc) {
      dateTime = dateTime.toDateTime(DateTimeZone.getDefault());
    }
    return dateTime;
  }

  private static byte[] mdump(DateTime dateTime, long nanoSeconds) {
    byte[] dumpValue = new byte[8];

    // Whole microseconds are added to millis*1000 in the second word's low 20 bits.
    final long usec = nanoSeconds / 1000L;

    boolean isUTC = true;
    DateTime dt = dateTime;
    // Every non-UTC time is converted to UTC before packing. Only the JVM default zone clears the
    // UTC flag, so loading converts it back to the default zone.
    if (dt.getZone() != DateTimeZone.UTC) {
      if (dt.getZone().equals(DateTimeZone.getDefault())) {
        isUTC = false;
      }
      dt = dt.toDateTime(DateTimeZone.UTC);
    }

    // Year minus 1900 sits at bit 14, month minus 1 at bit 10, day at bit 5, and hour in the low 5
    // bits.
    int pe = 1 << 31 |
        (isUTC ? 1 : 0) << 30 |
        (dt.getYear() - 1900) << 14 |
        ((dt.getMonthOfYear() - 1) << 10 |
            dt.getDayOfMonth() << 5 |
            dt.getHourOfDay());
    int se = dt.getMinuteOfHour() << 26 |
        dt.getSecondOfMinute() << 20 |
        ((dt.getMillisOfSecond() * 1000) + (int) usec);

    for (int i = 0; i < 4; i++) {
      dumpValue[i] = (byte) (pe & 0xff);
      pe >>>= 8;
    }
    for (int i = 4; i < 8; i++) {
      dumpValue[i] = (byte) (se & 0xff);
      se >>>= 8;
    }
    return dumpValue;
  }

  public DateTime getDateTime() {
    return mload(getData());
  }

  @Override
  public byte[] marshalDump() {
    return getData();
  }

  @Override
  public void marshalLoad(byte[] data) throws IOException {
    setData(data);
  }

  @Override
  public String toString() {
    return getDateTime().toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    DateTime time = ((Time) o).getDateTime();

    return getDateTime().equals(time);
  }

  @Override
  public int hashCode() {
    return getDateTime().hashCode();
  }
}
