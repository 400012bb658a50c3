// Stand-in for the host's blob id.
package org.sonatype.nexus.blobstore.api;

import java.util.Objects;

/**
 * The id of a blob in a blob store.
 */
public class BlobId
{
  private final String id;

  public BlobId(final String id) {
    this.id = Objects.requireNonNull(id);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobId && id.equals(((BlobId) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
