// Stand-in for the host's asset manager: keeps assets' last-downloaded times.
package org.sonatype.nexus.repository.storage;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Marks assets as downloaded, at most once in an interval.
 */
public class AssetManager
{
  private static final Duration LAST_DOWNLOADED_INTERVAL = Duration.standardHours(12);

  /**
   * Sets the asset's last-downloaded time to now when it is unset or older than the interval.
   *
   * @return true when the asset was changed and needs saving
   */
  public boolean maybeUpdateLastDownloaded(final Asset asset) {
    DateTime now = DateTime.now();
    DateTime last = asset.lastDownloaded();
    if (last == null || last.plus(LAST_DOWNLOADED_INTERVAL).isBefore(now)) {
      asset.lastDownloaded(now);
      return true;
    }
    return false;
  }
}
