// Stand-in for the host's blob store: blobs kept in memory, deletes are soft.
package org.sonatype.nexus.blobstore.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import org.joda.time.DateTime;

/**
 * Stores blobs under generated ids.
 */
public class BlobStore
{
  public static final String BLOB_NAME_HEADER = "BlobStore.blob-name";

  public static final String CONTENT_TYPE_HEADER = "BlobStore.content-type";

  public static final String DIRECT_PATH_BLOB_HEADER = "BlobStore.direct-path";

  public static final String REPO_NAME_HEADER = "Bucket.repo-name";

  private final String name;

  private final Map<BlobId, Blob> blobs = new ConcurrentHashMap<>();

  // creation order, for listings
  private final Map<BlobId, Long> order = new ConcurrentHashMap<>();

  private final AtomicLong sequence = new AtomicLong();

  public BlobStore(final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Any headers are accepted here; the host's blob stores reject a create whose headers lack the
   * blob-name header.
   */
  public Blob create(final InputStream in, final Map<String, String> headers) {
    byte[] bytes;
    try (InputStream stream = in) {
      bytes = ByteStreams.toByteArray(stream);
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    BlobId id = new BlobId(UUID.randomUUID().toString());
    BlobMetrics metrics = new BlobMetrics(new DateTime(), bytes.length);
    Blob blob = new Blob(id, bytes, new BlobAttributes(ImmutableMap.copyOf(headers), metrics));
    blobs.put(id, blob);
    order.put(id, sequence.incrementAndGet());
    return blob;
  }

  /**
   * The blob, or null when it is unknown or deleted.
   */
  @Nullable
  public Blob get(final BlobId id) {
    Blob blob = blobs.get(id);
    return blob == null || blob.getAttributes().isDeleted() ? null : blob;
  }

  /**
   * The reason is ignored here; the host's file blob store records it in the deleted blob's
   * attributes.
   */
  public boolean delete(final BlobId id, final String reason) {
    Blob blob = get(id);
    if (blob != null) {
      blob.getAttributes().setDeleted(true);
    }
    return blob != null;
  }

  @Nullable
  public BlobAttributes getBlobAttributes(final BlobId id) {
    Blob blob = blobs.get(id);
    return blob == null ? null : blob.getAttributes();
  }

  /**
   * The ids of the live direct-path blobs whose name starts with the prefix, in creation order.
   */
  public Stream<BlobId> getDirectPathBlobIdStream(final String prefix) {
    return blobs.values().stream()
        .filter(b -> !b.getAttributes().isDeleted() && "true".equals(b.getHeaders().get(DIRECT_PATH_BLOB_HEADER)))
        .filter(b -> b.getHeaders().getOrDefault(BLOB_NAME_HEADER, "").startsWith(prefix))
        .map(Blob::getId)
        .sorted((a, b) -> Long.compare(order.get(a), order.get(b)));
  }
}
