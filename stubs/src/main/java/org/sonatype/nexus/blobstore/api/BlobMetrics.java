// Stand-in for the host's blob metrics.
package org.sonatype.nexus.blobstore.api;

import org.joda.time.DateTime;

/**
 * When a blob was made, and its size.
 */
public class BlobMetrics
{
  private final DateTime creationTime;

  private final long contentSize;

  public BlobMetrics(final DateTime creationTime, final long contentSize) {
    this.creationTime = creationTime;
    this.contentSize = contentSize;
  }

  public DateTime getCreationTime() {
    return creationTime;
  }

  public long getContentSize() {
    return contentSize;
  }
}
