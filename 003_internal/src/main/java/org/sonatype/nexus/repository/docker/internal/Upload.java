/*
 * Represents one blob upload that is still in progress as a set of direct-path blobs stored under
 * "nexus-repository-docker/<uuid>". The constructor loads them from the store and sorts them by
 * creation time. create writes an empty first chunk that carries the upload name, and later
 * instances read the name and start time back from the earliest chunk. addBlob appends a chunk
 * after an optional range check. The upload's content is all chunks joined in order, its length is
 * the sum of their sizes, and cleanup deletes each chunk.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.view.Payload;

/**
 * A blob upload, stored as a sequence of direct-path blobs ordered by creation time.
 * <p>
 * Upload is not thread safe and coordination must be external to this component.
 */
public class Upload
    extends ComponentSupport
{
  public static final String DOCKER_BLOB_CREATOR = "nexus-repository-docker";

  public static final String DOCKER_BLOB_PREFIX = "nexus-repository-docker";

  /**
   * Header on every chunk that holds the upload's name; the constructor reads it from the oldest
   * chunk.
   */
  public static final String DOCKER_BLOB_NAME = "docker-name";

  /**
   * Header holding the client range as "start-end", or the text "null" when no range was given.
   */
  public static final String DOCKER_BLOB_RANGE = "docker-range";

  private final String uuid;

  private String name;

  private Instant started;

  private final BlobStore blobStore;

  /**
   * Chunks, oldest first; loaded once at construction, then appended to by create and addBlob
   * without being reread from the store.
   */
  private final List<Blob> blobs;

  public Upload(final BlobStore blobStore, final String uuid) throws IOException {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(uuid));
    this.uuid = uuid;
    this.blobStore = Preconditions.checkNotNull(blobStore);
    // Ids that blobStore.get cannot resolve are dropped by the nonNull filter.
    this.blobs = blobStore.getDirectPathBlobIdStream(blobPath(uuid))
        .map(blobStore::get)
        .filter(Objects::nonNull)
        .sorted(Comparator.comparingLong(b -> b.getMetrics().getCreationTime().getMillis()))
        .collect(Collectors.toList());
    // With no chunks, name is null and started stays null, so create must run before addBlob or
    // complete on a new uuid.
    if (!blobs.isEmpty()) {
      this.name = blobs.get(0).getHeaders().get(DOCKER_BLOB_NAME);
      this.started = Instant.ofEpochMilli(blobs.get(0).getMetrics().getCreationTime().getMillis());
    }
    else {
      this.name = null;
    }
  }

  public boolean exists() {
    return !blobs.isEmpty();
  }

  public void create(final String name) throws IOException {
    this.name = name;
    // The first chunk's name ends in "/0" and it holds zero bytes, so it marks the upload without
    // adding to its length.
    final Map<String, String> headers = ImmutableMap.of(
        "BlobStore.created-by", DOCKER_BLOB_CREATOR,
        "BlobStore.blob-name", String.format("%s/%s/0", DOCKER_BLOB_PREFIX, uuid),
        "BlobStore.direct-path", "true",
        DOCKER_BLOB_NAME, name,
        DOCKER_BLOB_RANGE, "null");
    final Blob blob = blobStore.create(new ByteArrayInputStream(new byte[0]), headers);
    blobs.add(blob);
    started = Instant.ofEpochMilli(blob.getMetrics().getCreationTime().getMillis());
  }

  public Range<Long> addBlob(final Optional<Range<Long>> range, final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    Preconditions.checkNotNull(payload);
    maybeValidateRange(range,payload);
    final long initialLength = length();
    final Map<String, String> headers = ImmutableMap.of(
        "BlobStore.created-by", DOCKER_BLOB_CREATOR,
        "BlobStore.blob-name", String.format("%s/%s/%s", DOCKER_BLOB_PREFIX, uuid, UUID.randomUUID().toString()),
        "BlobStore.direct-path", "true",
        DOCKER_BLOB_NAME, getName(),
        DOCKER_BLOB_RANGE, range.map(Upload::formatRange).orElse("null"));
    final Blob blob = blobStore.create(payload.openInputStream(), headers);
    long blobContentSize = blob.getMetrics().getContentSize();
    Duration duration = Duration.between(started, Instant.now());
    log.debug("Upload for: {} with uuid: {} added: {} bytes. Duration of upload so far: {}",
        name, uuid, blobContentSize, duration);
    blobs.add(blob);
    // Example: initialLength 0 with a 10-byte chunk gives [0, 9]; initialLength 10 with 5 bytes
    // gives [9, 14], the lower bound being initialLength - 1 whenever data already exists.
    return Range.closed(initialLength > 0 ? initialLength - 1 : initialLength,  initialLength + blobContentSize - 1);
  }

  /**
   * Adds the final chunk exactly as addBlob does and discards the returned range.
   */
  public void complete(final Optional<Range<Long>> range, final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    addBlob(range, payload);
    Duration duration = Duration.between(started, Instant.now());
    log.debug("Upload for: {} with uuid: {} completed. {} bytes total. Duration of upload total: {}",
        name, uuid, length(), duration);
  }

  public void cleanup() {
    // Deletes each chunk but leaves the list in place, so exists() still returns true on this
    // instance.
    blobs.stream().forEach(blob -> blobStore.delete(blob.getId(), "Docker upload cleaned up."));
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  /**
   * An input stream is opened for every chunk up front, and they are read in creation order; the
   * empty first chunk adds nothing.
   */
  public InputStream getInputStream() {
    List<InputStream> inputStreams = blobs.stream()
        .map(Blob::getInputStream)
        .collect(Collectors.toList());
    return new SequenceInputStream(Collections.enumeration(inputStreams));
  }

  /**
   * Returns 0 when there are no chunks.
   */
  public long length() {
    return blobs.stream()
        .map(blob -> blob.getMetrics().getContentSize())
        .reduce(0L, (l1, l2) -> l1 + l2);
  }

  /**
   * Ensure the provided range is valid at this time.
   * <p>
   * As tracking of ranges is not required in this implementation, we can only validate that:
   * <ul>
   * <li>Range start is ==  length() == expected()
   * <li>Range end is ==    expected() + range length - 1
   * </ul>
   */
  private void maybeValidateRange(final Optional<Range<Long>> range, final Payload payload)
      throws InvalidUploadRangeException
  {
    // Skipped when no range is given or the payload size is zero or less. Example: length 100 with
    // a 50-byte payload accepts only 100-149.
    if (range.isPresent() && payload.getSize() > 0) {
      long beginRange = length();
      Range<Long> expectedRange = Range.closed(beginRange, beginRange + payload.getSize() - 1);
      if (!expectedRange.equals(range.get())) {
        throw new InvalidUploadRangeException(String.format("Range out of bounds: %s. Expected Range: %s",
            formatRange(range.get()), formatRange(expectedRange)));
      }
    }
  }

  /**
   * Example: the closed range [0, 9] gives "0-9".
   */
  private static String formatRange(final Range<Long> range) {
    return range.lowerEndpoint() + "-" + range.upperEndpoint();
  }

  private static String blobPath(final String uuid) {
    return String.format("%s/%s", DOCKER_BLOB_PREFIX, uuid);
  }

  @Override
  public String toString() {
    return "Upload{" +
        "name='" + name + '\'' +
        ", uuid='" + uuid + '\'' +
        ", started=" + started +
        '}';
  }
}
