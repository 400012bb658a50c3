// Stand-in for the host's payload over a stored blob (datastore storage).
package org.sonatype.nexus.repository.view.payloads;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;

/**
 * A payload reading a blob, re-openable.
 */
public class BlobPayload
    extends org.sonatype.nexus.repository.storage.BlobPayload
{
  public BlobPayload(final Blob blob, @Nullable final String contentType) {
    super(blob, contentType);
  }
}
