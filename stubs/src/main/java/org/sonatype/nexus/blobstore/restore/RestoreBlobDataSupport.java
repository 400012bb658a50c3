// Stand-in for the host's base class of a format's restore data: wraps the restore data.
package org.sonatype.nexus.blobstore.restore;

/**
 * A format's restore data over the host's.
 */
public abstract class RestoreBlobDataSupport
{
  private final RestoreBlobData blobData;

  protected RestoreBlobDataSupport(final RestoreBlobData blobData) {
    this.blobData = blobData;
  }

  public RestoreBlobData getBlobData() {
    return blobData;
  }
}
