/*
 * Checks how RubyTime parses and formats times and dates, and the byte form Time marshals to and
 * loads from.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RubyTimeTest
{
  @Test
  public void nowTodayAndGemspecDates() {
    RubyTime now = new RubyTime();
    // Formatting now and parsing the text back must give the same text.
    assertEquals(now.formatted(), RubyTime.from(now.formatted()).formatted());
    // today is midnight UTC of the current UTC date.
    assertEquals(new LocalDate(DateTimeZone.UTC) + " 00:00:00.000000000 +0000", RubyTime.today().formatted());
    // Digits past milliseconds are dropped: .123456789 becomes .123000000, and Z reads as UTC.
    assertEquals("2020-03-01 12:30:45.123000000 +0000", RubyTime.from("2020-03-01 12:30:45.123456789Z").formatted());
    // Text that doesn't parse gives null rather than an exception.
    assertNull(RubyTime.from("yesterday"));
  }

  @Test
  public void aDateIsMidnightUtcWhateverTheDefaultZone() {
    DateTimeZone zone = DateTimeZone.getDefault();
    // Changes the JVM default zone and restores it in finally, so other tests keep the original
    // default.
    DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
    try {
      assertEquals("2020-03-01 00:00:00.000000000 +0000", RubyTime.from("2020-03-01").formatted());
    }
    finally {
      DateTimeZone.setDefault(zone);
    }
  }

  @Test
  public void timeDumpsTheEightBytesRubyWrites() throws IOException {
    byte[] ruby = {0x2c, 0x08, 0x1e, (byte) 0xc0, 0x40, (byte) 0xe2, (byte) 0xd1, 0x7a};
    DateTime dateTime = new DateTime(2020, 3, 1, 12, 30, 45, 123, DateTimeZone.UTC);
    // The dump takes the DateTime plus 456789. Loading back yields a DateTime equal to the
    // original, which holds only millisecond precision.
    assertArrayEquals(ruby, new Time(dateTime, 456789).marshalDump());
    Time loaded = new Time();
    loaded.marshalLoad(ruby);
    assertEquals(dateTime, loaded.getDateTime());
  }
}
