// Stand-in for the host's blob: bytes kept in memory.
package org.sonatype.nexus.blobstore.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Stored bytes with their headers and metrics.
 */
public class Blob
{
  private final BlobId id;

  private final byte[] bytes;

  private final BlobAttributes attributes;

  Blob(final BlobId id, final byte[] bytes, final BlobAttributes attributes) {
    this.id = id;
    this.bytes = bytes;
    this.attributes = attributes;
  }

  public BlobId getId() {
    return id;
  }

  public Map<String, String> getHeaders() {
    return attributes.getHeaders();
  }

  public BlobMetrics getMetrics() {
    return attributes.getMetrics();
  }

  /**
   * A new stream over the stored bytes on every call.
   */
  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  BlobAttributes getAttributes() {
    return attributes;
  }
}
