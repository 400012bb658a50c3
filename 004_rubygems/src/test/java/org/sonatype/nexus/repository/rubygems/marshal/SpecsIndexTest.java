/*
 * Edits a specs index loaded from a Ruby-written fixture and checks the result and its round trip,
 * then checks which entries toLatest keeps.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpecsIndexTest
{
  private static GemCoordinate gem(final String name, final String version, final String platform) {
    return new GemCoordinate(name, version, platform);
  }

  @Test
  public void editARubyWrittenIndex() throws IOException {
    SpecsIndex index = Marshal.loadAs(MarshalTest.resource("specs.4.8"), SpecsIndex.class);
    index.add(gem("nokogiri", "1.15.0", "x86_64-linux"));
    assertEquals(4, index.getList().size());
    assertTrue(index.remove(gem("rails", "7.1.0.rc1", "ruby")));
    index.add(gem("rake", "13.0.6", "java"));
    // merge takes entries already in toList form, not coordinates.
    index.merge(Collections.singletonList(gem("json", "2.6.3", "ruby").toList()));
    // removeAll matches name and GemVersion without a platform.
    index.removeAll("rake", new GemVersion("12.3.3"));

    SpecsIndex expected = new SpecsIndex(Arrays.asList(gem("rake", "13.0.6", "ruby").toList(),
        gem("nokogiri", "1.15.0", "x86_64-linux").toList(), gem("rake", "13.0.6", "java").toList(),
        gem("json", "2.6.3", "ruby").toList()));
    assertEquals(expected, index);
    // The edited index must also survive dump and reload unchanged.
    assertEquals(expected, Marshal.loadAs(Marshal.dumpAsBytes(index), SpecsIndex.class));
  }

  @Test
  public void latestKeepsTheHighestVersionPerNameAndPlatform() throws IOException {
    SpecsIndex index = new SpecsIndex();
    // foo on jruby has 1.9.0 and 1.10.0, and latest keeps 1.10.0 because segments compare as
    // numbers. fooj is its own name despite the shared prefix. foo on ruby is another platform, so
    // its 2.0 doesn't displace the jruby entry.
    for (GemCoordinate gem : Arrays.asList(gem("foo", "1.9.0", "jruby"), gem("foo", "1.10.0", "jruby"),
        gem("fooj", "0.1", "ruby"), gem("foo", "2.0", "ruby"))) {
      index.add(gem);
    }
    assertEquals(new HashSet<>(Arrays.asList(gem("foo", "1.10.0", "jruby").toList(), gem("fooj", "0.1", "ruby").toList(),
        gem("foo", "2.0", "ruby").toList())), new HashSet<>(index.toLatest().getList()));
    // No foo on ruby at 1.9 exists, so nothing matches and remove returns false.
    assertFalse(index.remove(gem("foo", "1.9", "ruby")));
  }
}
