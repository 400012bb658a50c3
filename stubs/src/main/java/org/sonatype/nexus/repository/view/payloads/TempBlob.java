// Stand-in for the host's temporary blob: a blob in the blob store with the hashes of its bytes.
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;
import java.util.Map;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * Content written to the blob store before it is stored in an asset; closing it deletes the blob.
 */
public class TempBlob
    implements InputStreamSupplier, AutoCloseable
{
  private final Blob blob;

  private final Map<HashAlgorithm, HashCode> hashes;

  private final BlobStore blobStore;

  public TempBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, final BlobStore blobStore) {
    this.blob = blob;
    this.hashes = hashes;
    this.blobStore = blobStore;
  }

  @Override
  public InputStream get() {
    return blob.getInputStream();
  }

  public Blob getBlob() {
    return blob;
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  @Override
  public void close() {
    blobStore.delete(blob.getId(), "Temporary blob closed");
  }
}
