// Stand-in for the host's reference from an asset to its blob.
package org.sonatype.nexus.blobstore.api;

import java.util.Objects;

/**
 * Names a blob in a blob store.
 */
public class BlobRef
{
  private final String store;

  private final BlobId blobId;

  public BlobRef(final String store, final BlobId blobId) {
    this.store = store;
    this.blobId = blobId;
  }

  public BlobId getBlobId() {
    return blobId;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof BlobRef && store.equals(((BlobRef) o).store) && blobId.equals(((BlobRef) o).blobId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(store, blobId);
  }

  @Override
  public String toString() {
    return store + "@" + blobId;
  }
}
