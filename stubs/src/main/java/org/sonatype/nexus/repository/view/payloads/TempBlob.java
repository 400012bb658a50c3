// Stand-in for the host's temporary blob: a blob in the blob store with the hashes of its bytes.
package org.sonatype.nexus.repository.view.payloads;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import com.google.common.io.ByteStreams;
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

  private TempBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, final BlobStore blobStore) {
    this.blob = blob;
    this.hashes = hashes;
    this.blobStore = blobStore;
  }

  /**
   * Writes the stream, closed once read, to the blob store as a repository's temporary blob, with the hashes
   * of the algorithms.
   */
  public static TempBlob create(final BlobStore blobStore,
                                final InputStream stream,
                                final String repositoryName,
                                @Nullable final String contentType,
                                final Iterable<HashAlgorithm> hashAlgorithms) throws IOException
  {
    byte[] bytes;
    try (InputStream in = stream) {
      bytes = ByteStreams.toByteArray(in);
    }
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    hashAlgorithms.forEach(algorithm -> hashes.put(algorithm, algorithm.function().hashBytes(bytes)));
    Map<String, String> headers = new HashMap<>();
    headers.put(BlobStore.BLOB_NAME_HEADER, "temp-" + UUID.randomUUID());
    headers.put(BlobStore.REPO_NAME_HEADER, repositoryName);
    if (contentType != null) {
      headers.put(BlobStore.CONTENT_TYPE_HEADER, contentType);
    }
    return new TempBlob(blobStore.create(new ByteArrayInputStream(bytes), headers), hashes, blobStore);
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
