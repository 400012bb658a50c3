/*
 * Checks how GemVersion orders versions and detects prereleases, and how GemRequirement is built
 * from marshal data or from a constraint string and then displayed.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GemVersionTest
{
  @Test
  public void versionsOrderSegmentBySegment() {
    // Numeric segments compare by value, so 1.9.3 comes before 1.10.0. Prerelease versions such as
    // 1.0.a and 1.0.0.rc1 sort below the release 1.0.
    List<String> sorted = Arrays.asList("1.10.0", "2", "1.0", "1.9.3", "1.0.0.rc1", "1.0.a").stream()
        .map(GemVersion::new).sorted().map(GemVersion::getVersion).collect(Collectors.toList());
    assertEquals(Arrays.asList("1.0.a", "1.0.0.rc1", "1.0", "1.9.3", "1.10.0", "2"), sorted);
    // Trailing zero segments don't change a comparison.
    assertEquals(0, new GemVersion("1.0").compareTo(new GemVersion("1.0.0")));
    assertTrue(new GemVersion("1.0.0.rc1").isPrereleaseGem());
    assertFalse(new GemVersion("1.10.0").isPrereleaseGem());
  }

  @Test
  public void requirementsParseAndDisplay() {
    // The map has the shape of a marshaled Gem::Requirement: "requirements" holds pairs of an
    // operator and a map with "version".
    Map<String, List<List<Object>>> data = Collections.singletonMap("requirements", Arrays.asList(
        Arrays.asList(">=", Collections.singletonMap("version", "1.0")),
        Arrays.asList("<", Collections.singletonMap("version", "2"))));
    GemRequirement requirement = new GemRequirement(data);
    assertArrayEquals(new String[]{">= 1.0", "< 2"}, requirement.versionConstraints());
    // display joins the constraints with a comma and no space.
    assertEquals(">= 1.0,< 2", requirement.display());
    // Surrounding whitespace is dropped and operator and version are set apart by one space.
    assertEquals("~> 1.2", new GemRequirement(" ~>1.2 ").display());
  }

  @Test(expected = IllegalArgumentException.class)
  public void aConstraintNeedsARelation() {
    // A bare version with no operator is rejected.
    new GemRequirement("1.2");
  }
}
