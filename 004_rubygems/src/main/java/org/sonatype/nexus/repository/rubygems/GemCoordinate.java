/*
 * Holds one gem's identity and turns it into the form the specs index stores: the version string
 * is parsed into a GemVersion once, in the constructor, and toList wraps the name and platform as
 * RubyString so that Marshal writes them as Ruby strings.
 */
package org.sonatype.nexus.repository.rubygems;

import java.util.Arrays;
import java.util.List;

import org.sonatype.nexus.repository.rubygems.marshal.GemVersion;
import org.sonatype.nexus.repository.rubygems.marshal.RubyString;

/**
 * A gem's name, version and platform ("ruby" for a pure gem).
 */
public class GemCoordinate
{
  private final String name;

  private final GemVersion gemVersion;

  private final String platform;

  public GemCoordinate(final String name, final String version, final String platform) {
    this.name = name;
    this.gemVersion = new GemVersion(version);
    this.platform = platform;
  }

  public String getName() {
    return name;
  }

  public GemVersion getGemVersion() {
    return gemVersion;
  }

  public String getPlatform() {
    return platform;
  }

  public boolean isPrereleaseGem() {
    return gemVersion.isPrereleaseGem();
  }

  /**
   * The specs index entry {@code [name, version, platform]}.
   */
  public List<?> toList() {
    // The order name, version, platform is the index entry's layout; the version goes in as the
    // GemVersion object itself, not as text.
    return Arrays.asList(new RubyString(name), gemVersion, new RubyString(platform));
  }

  @Override
  public String toString() {
    // Joins the name, the version's getVersion() text and the platform with hyphens, giving for
    // example "rake-" + version text + "-ruby".
    return name + "-" + gemVersion.getVersion() + "-" + platform;
  }
}
