// Stand-in for the host's fluent blobs: temporary blobs of a repository's blob store.
package org.sonatype.nexus.repository.content.fluent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import com.google.common.io.ByteStreams;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Writes payloads to the blob store before they are stored in assets.
 */
public class FluentBlobs
{
  private final ContentFacetSupport facet;

  public FluentBlobs(final ContentFacetSupport facet) {
    this.facet = facet;
  }

  /**
   * The payload as a temporary blob of its content type, with the hashes of the algorithms.
   */
  public TempBlob ingest(final Payload payload, final Iterable<HashAlgorithm> hashAlgorithms) {
    try {
      return ingest(payload.openInputStream(), payload.getContentType(), hashAlgorithms);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * The stream's bytes (the stream is closed) as a temporary blob of the content type, with the hashes.
   */
  public TempBlob ingest(final InputStream stream,
                         @Nullable final String contentType,
                         final Iterable<HashAlgorithm> hashAlgorithms)
  {
    byte[] bytes;
    try (InputStream in = stream) {
      bytes = ByteStreams.toByteArray(in);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    hashAlgorithms.forEach(algorithm -> hashes.put(algorithm, algorithm.function().hashBytes(bytes)));
    Map<String, String> headers = new HashMap<>();
    headers.put(BlobStore.BLOB_NAME_HEADER, "temp-" + UUID.randomUUID());
    headers.put(BlobStore.REPO_NAME_HEADER, facet.repository().getName());
    if (contentType != null) {
      headers.put(BlobStore.CONTENT_TYPE_HEADER, contentType);
    }
    BlobStore blobStore = facet.stores().blobStore;
    return new TempBlob(blobStore.create(new ByteArrayInputStream(bytes), headers), hashes, blobStore);
  }
}
