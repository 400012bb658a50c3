// Stand-in for the scanner library's digester: SHA-1 of file contents.
package com.telralix.insight.scan.hash.internal;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

/**
 * Hashes file contents.
 */
public class DefaultDigester
{
  /**
   * @param javaDigester hasher of Java types, which this stand-in does not use
   */
  public DefaultDigester(final JavaDigester javaDigester) {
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
}
