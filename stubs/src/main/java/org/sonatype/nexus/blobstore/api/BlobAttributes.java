// Stand-in for the host's blob attributes.
package org.sonatype.nexus.blobstore.api;

import java.util.Map;

/**
 * A blob's headers, metrics and soft-delete mark.
 */
public class BlobAttributes
{
  private final Map<String, String> headers;

  private final BlobMetrics metrics;

  private boolean deleted;

  public BlobAttributes(final Map<String, String> headers, final BlobMetrics metrics) {
    this.headers = headers;
    this.metrics = metrics;
  }

  public Map<String, String> getHeaders() {
    return headers;
  }

  public BlobMetrics getMetrics() {
    return metrics;
  }

  public boolean isDeleted() {
    return deleted;
  }

  /**
   * Package-private here, while the host's blob attributes expose setDeleted publicly.
   */
  void setDeleted(final boolean deleted) {
    this.deleted = deleted;
  }
}
