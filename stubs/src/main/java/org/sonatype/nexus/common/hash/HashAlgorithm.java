// Stand-in for the host's hash algorithm registry, over Guava's hash functions.
package org.sonatype.nexus.common.hash;

import java.util.Optional;
import java.util.stream.Stream;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * A named hash function.
 */
@SuppressWarnings("deprecation")
public final class HashAlgorithm
{
  /**
   * Four named Guava hash functions; getHashAlgorithm matches names ignoring case and gives empty
   * for an unknown name.
   */
  public static final HashAlgorithm MD5 = new HashAlgorithm("md5", Hashing.md5());

  public static final HashAlgorithm SHA1 = new HashAlgorithm("sha1", Hashing.sha1());

  public static final HashAlgorithm SHA256 = new HashAlgorithm("sha256", Hashing.sha256());

  public static final HashAlgorithm SHA512 = new HashAlgorithm("sha512", Hashing.sha512());

  private final String name;

  private final HashFunction function;

  private HashAlgorithm(final String name, final HashFunction function) {
    this.name = name;
    this.function = function;
  }

  public static Optional<HashAlgorithm> getHashAlgorithm(final String name) {
    return Stream.of(MD5, SHA1, SHA256, SHA512).filter(a -> a.name.equalsIgnoreCase(name)).findFirst();
  }

  public String name() {
    return name;
  }

  public HashFunction function() {
    return function;
  }

  @Override
  public String toString() {
    return name;
  }
}
