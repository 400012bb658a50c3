package org.sonatype.nexus.repository.docker.internal.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Makes a docker token fit for a log.
 */
public final class DockerTokenDecoder
{
  private DockerTokenDecoder() {
  }

  /**
   * A JWT's decoded header and claims, without its signature; any other token only by its length.
   */
  public static String decodeToLoggable(final String token) {
    String[] parts = token.split("\\.");
    if (parts.length == 3) {
      try {
        return decode(parts[0]) + "." + decode(parts[1]);
      }
      catch (IllegalArgumentException e) {
        // not base64: not a JWT
      }
    }
    return "<token of " + token.length() + " characters>";
  }

  private static String decode(final String part) {
    return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
  }
}
