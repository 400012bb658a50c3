// Stand-in for the host's cache controller: content is stale once older than a maximum age.
package org.sonatype.nexus.repository.cache;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

/**
 * Tells stale cached content from fresh by its age in minutes; a negative maximum age never goes stale.
 */
public class CacheController
{
  private final int maxAgeMinutes;

  public CacheController(final int maxAgeMinutes) {
    this.maxAgeMinutes = maxAgeMinutes;
  }

  public boolean isStale(@Nullable final CacheInfo cacheInfo) {
    if (cacheInfo == null) {
      return true;
    }
    return maxAgeMinutes >= 0 && !cacheInfo.getLastVerified().isAfter(DateTime.now().minusMinutes(maxAgeMinutes));
  }
}
