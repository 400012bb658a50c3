/*
 * Builds a BundlerGems list, edits it and round-trips it through Marshal. The loaded list must
 * equal the built one. The first gem's marshal_dump map must show its dependencies, ruby version
 * and creation time. Dumping the loaded list must give the same bytes as dumping the original.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class BundlerGemsTest
{
  @Test
  public void buildEditDumpAndLoad() throws IOException {
    BundlerGem rails = new BundlerGem(new GemSpecification(new GemCoordinate("rails", "7.1.0", "ruby"),
        new ArrayList<>(Collections.singletonList(new BundlerDependency("rake", ">= 1.0", "< 2")))));
    rails.addAll(Collections.singletonList(new BundlerDependency("json", ">= 1", "< 3")));
    rails.setRubyVersion(new GemRequirement(">= 2.7"));
    rails.setRubygemsVersion(GemRequirement.ALL);
    rails.setChecksum("abc");
    rails.setCreatedAt(RubyTime.from("2023-10-05"));

    BundlerGems gems = new BundlerGems();
    // Five entries: the populated rails, a bare rails with the same coordinate, rake on two
    // platforms, and json.
    gems.addAll(Arrays.asList(rails, new BundlerGem(new GemCoordinate("rails", "7.1.0", "ruby")),
        new BundlerGem("rake", "13.0.6", "ruby"), new BundlerGem("rake", "13.0.6", "java"),
        new BundlerGem("json", "2.6.3", "ruby")));
    // removeAll takes only a name and a version, no platform.
    gems.removeAll("rake", "13.0.6");
    gems.remove(new BundlerGem("json", "2.6.3", "ruby"));

    BundlerGems loaded = Marshal.loadAs(Marshal.dumpAsBytes(gems), BundlerGems.class);
    assertEquals(gems, loaded);
    BundlerGem gem = loaded.getGems().get(0);
    assertEquals("rails-7.1.0", gem.getName() + "-" + gem.getVersion());
    Map<?, ?> data = (Map<?, ?>) gem.marshalDump();
    assertEquals("[[rake, >= 1.0, < 2], [json, >= 1, < 3]]", data.get(BundlerGem.DEPENDENCIES).toString());
    assertEquals("[>= 2.7]", data.get(BundlerGem.RUBY_VERSION).toString());
    // The date-only creation time reads as midnight UTC with nine fractional digits.
    assertEquals("2023-10-05 00:00:00.000000000 +0000", data.get(BundlerGem.CREATED_AT).toString());
    // loaded entries dump as they were built
    assertArrayEquals(Marshal.dumpAsBytes(gems), Marshal.dumpAsBytes(loaded));
  }
}
