package org.sonatype.nexus.repository.rubygems;

/**
 * Names of the rubygems index files.
 */
public final class RubygemsFile
{
  public static final String SPECS_4_8_GZ = "specs.4.8.gz";

  public static final String PRERELEASE_SPECS_4_8_GZ = "prerelease_specs.4.8.gz";

  public static final String LATEST_SPECS_4_8_GZ = "latest_specs.4.8.gz";

  private RubygemsFile() {
    // constants only
  }
}
