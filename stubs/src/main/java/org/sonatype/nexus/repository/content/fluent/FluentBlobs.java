// Stand-in for the host's fluent blobs: temporary blobs of a repository's blob store.
package org.sonatype.nexus.repository.content.fluent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.annotation.Nullable;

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
    try {
      return TempBlob.create(facet.stores().blobStore, stream, facet.repository().getName(), contentType,
          hashAlgorithms);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
