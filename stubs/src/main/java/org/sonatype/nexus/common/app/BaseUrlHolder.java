// Stand-in for the host's base URL holder: the base URL of the request being served, per thread.
package org.sonatype.nexus.common.app;

import javax.annotation.Nullable;

/**
 * The base URL of the current request, without a trailing slash.
 */
public final class BaseUrlHolder
{
  private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();

  private BaseUrlHolder() {
  }

  public static void set(@Nullable final String url) {
    BASE_URL.set(url == null ? null : url.replaceAll("/+$", ""));
  }

  public static boolean isSet() {
    return BASE_URL.get() != null;
  }

  public static String get() {
    if (!isSet()) {
      throw new IllegalStateException("Base URL not set");
    }
    return BASE_URL.get();
  }
}
