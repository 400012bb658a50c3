package com.telralix.nexus.ahc.internal;

import org.apache.commons.codec.digest.Md5Crypt;

/**
 * MD5-based password hashing for the report password written into a scan.
 */
public final class MD5Crypt
{
  private MD5Crypt() {
  }

  /**
   * @return the Apache "apr1" MD5 crypt of the password, with a random salt
   */
  public static String apacheCrypt(final String password) {
    return Md5Crypt.apr1Crypt(password);
  }
}
