// Stand-in for the host's cache info: when cached content was last verified against its remote.
package org.sonatype.nexus.repository.cache;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.repository.storage.Asset;

/**
 * When cached content was last fetched or confirmed unchanged; kept in the asset's {@code cache} attributes.
 */
public class CacheInfo
{
  private static final String LAST_VERIFIED = "last_verified";

  private final DateTime lastVerified;

  public CacheInfo(final DateTime lastVerified) {
    this.lastVerified = lastVerified;
  }

  public DateTime getLastVerified() {
    return lastVerified;
  }

  @Nullable
  public static CacheInfo extractFromAsset(final Asset asset) {
    if (!asset.attributes().contains("cache")) {
      return null;
    }
    return new CacheInfo(asset.attributes().child("cache").require(LAST_VERIFIED, DateTime.class));
  }

  public static void applyToAsset(final Asset asset, final CacheInfo cacheInfo) {
    asset.attributes().child("cache").set(LAST_VERIFIED, cacheInfo.lastVerified);
  }

  @Override
  public String toString() {
    return "CacheInfo{lastVerified=" + lastVerified + "}";
  }
}
