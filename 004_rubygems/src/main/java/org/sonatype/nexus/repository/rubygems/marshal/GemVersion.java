package org.sonatype.nexus.repository.rubygems.marshal;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

/**
 * A RubyGems {@code Version} object.
 */
public class GemVersion
    extends UserMarshaled<Object>
    implements Comparable<GemVersion>
{
  /**
   * A release version holds only digits and dots. Any other character, for example "1.0.rc1",
   * marks a prerelease.
   */
  private static final Pattern RELEASE_VERSION = Pattern.compile("^[0-9.]*$");

  GemVersion() {
    super("Gem::Version");
  }

  public GemVersion(final String version) {
    this();
    Preconditions.checkNotNull(version);
    setData(new RubyString(version));
  }

  public GemVersion(final Map<String, String> data) {
    this(data.get("version"));
  }

  public boolean isPrereleaseGem() {
    return !RELEASE_VERSION.matcher(getVersion()).matches();
  }

  @NotNull
  public String getVersion() {
    return getData().toString();
  }

  /**
   * The comparation of 2 versions can't just consider each character as a single character, but the whole number.
   *
   * for example, 10.4.0 is bigger than 9.2.3,  but if you compare each point as a single character, you'll get 10.4.0
   * is smaller then 9.2.3 as '1' is smaller than '9'. this method will take each point as a whole , 10 vs 9.
   */
  @Override
  public int compareTo(@NotNull final GemVersion o) {
    String[] thisParts = getVersion().split("[.]");
    String[] otherParts = o.getVersion().split("[.]");
    int len = Math.max(thisParts.length, otherParts.length);
    int result;
    for (int i = 0; i < len; i++) {
      // Missing segments count as "0", so 1.0 equals 1.0.0.
      String thisPart = i < thisParts.length ? thisParts[i] : "0";
      String otherPart = i < otherParts.length ? otherParts[i] : "0";
      boolean isThisNumber = thisPart.matches("^[0-9]+$");
      boolean isOtherNumber = otherPart.matches("^[0-9]+$");
      // A numeric segment ranks above a non-numeric one, so 1.0.0 sorts after 1.0.a.
      if (isThisNumber && !isOtherNumber) {
        return 1;
      }
      if (!isThisNumber && isOtherNumber) {
        return -1;
      }
      if (isThisNumber && isOtherNumber) {
        // Numeric segments are compared by length first and then by characters, which avoids
        // parsing and so never overflows on long segments.
        if (thisPart.length() == otherPart.length()) {
          result = thisPart.compareTo(otherPart);
        }
        else {
          result = thisPart.length() - otherPart.length();
        }
      }
      else {
        result = thisPart.compareTo(otherPart);
      }

      if (result != 0) {
        return result;
      }
    }
    return 0;
  }
}
