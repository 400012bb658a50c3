// Stand-in for the scanner library's digester: SHA-1 of file contents, and type hashes of class files.
package com.telralix.insight.scan.hash.internal;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nullable;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

/**
 * Hashes file contents.
 */
public class DefaultDigester
{
  private final JavaDigester javaDigester;

  /**
   * @param javaDigester hasher of Java types
   */
  public DefaultDigester(final JavaDigester javaDigester) {
    this.javaDigester = javaDigester;
  }

  /**
   * @return the lower-case hex SHA-1 of the stream's remaining bytes
   */
  public String sha1(final InputStream in) throws IOException {
    try {
      DigestInputStream digestIn = new DigestInputStream(in, MessageDigest.getInstance("SHA-1"));
      ByteStreams.exhaust(digestIn);
      return BaseEncoding.base16().lowerCase().encode(digestIn.getMessageDigest().digest());
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return the type hash of a class file, or null when it can't be read
   */
  @Nullable
  public String typeHash(final byte[] classFile) {
    return javaDigester.typeHash(classFile);
  }
}
