/*
 * Parses, holds and compares content digests. Equality ignores case in the hash but not in the
 * algorithm, and hashCode lowercases the hash so equal digests hash alike.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A content digest such as {@code sha256:<hex>}.
 */
public class DockerDigest
{
  /**
   * The algorithm is lowercase alphanumeric parts joined by '.', '+', '_' or '-', followed by a
   * colon and at least 32 hex digits; a hash of 31 digits is rejected.
   */
  private static final Pattern DIGEST = Pattern.compile("([a-z0-9]+(?:[.+_-][a-z0-9]+)*):([a-fA-F0-9]{32,})");

  private final String algorithm;

  private final String hash;

  public DockerDigest(final String algorithm, final String hash) {
    this.algorithm = Objects.requireNonNull(algorithm);
    this.hash = Objects.requireNonNull(hash);
  }

  /**
   * The digest written as {@code alg:hex}, or null when the text is not one.
   */
  @Nullable
  public static DockerDigest parse(@Nullable final String digest) {
    Matcher matcher = digest == null ? null : DIGEST.matcher(digest);
    // matches() requires the whole text to fit the pattern, so null, leading or trailing spaces,
    // or extra text give null.
    return matcher != null && matcher.matches() ? new DockerDigest(matcher.group(1), matcher.group(2)) : null;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getHash() {
    return hash;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof DockerDigest && algorithm.equals(((DockerDigest) o).algorithm)
        && hash.equalsIgnoreCase(((DockerDigest) o).hash);
  }

  @Override
  public int hashCode() {
    return Objects.hash(algorithm, hash.toLowerCase());
  }

  @Override
  public String toString() {
    // The hash keeps its original case, so two equal digests can print differently.
    return algorithm + ":" + hash;
  }
}
