/*
 * Implements UploadManager on top of Upload. Each call gets the blob store from the provider and
 * rebuilds the Upload by uuid from its stored chunks, so this class keeps no per-upload state
 * between calls. add, complete and offset reject a uuid whose stored name differs from the name
 * the caller gives. purgeUploads deletes every chunk under the shared prefix that is older than
 * the given age, judging each chunk by its own creation time.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Provider;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.scheduling.CancelableHelper;

public class UploadManagerImpl
    extends ComponentSupport
    implements UploadManager
{
  /**
   * Used to resolve the blobstore being used.
   */
  private final Provider<BlobStore> blobStoreProvider;

  public UploadManagerImpl(final Provider<BlobStore> blobStoreProvider) {
    this.blobStoreProvider = Preconditions.checkNotNull(blobStoreProvider);
  }

  @Override
  public synchronized Upload startUpload(final String name) throws IOException {
    final BlobStore blobStore = blobStoreProvider.get();
    if (log.isTraceEnabled()) {
      // The full scan of existing chunks runs only when trace logging is enabled.
      final List<Blob> blobsByName = blobsByName(blobStore, name);
      if (!blobsByName.isEmpty()) {
        log.trace("Secondary upload started for {}. Existing uploads uuid's are: {}", name,
            blobsByName.stream().map(Blob::getId).collect(Collectors.toList()));
      }
    }
    // A fresh random uuid names the new upload, and create writes its first chunk before it is
    // returned.
    final Upload upload = new Upload(blobStore, UUID.randomUUID().toString());
    upload.create(name);
    return upload;
  }

  @Override
  public Range<Long> add(final String name,
                            final String uuid,
                            final Optional<Range<Long>> range,
                            final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    final BlobStore blobStore = blobStoreProvider.get();
    final Upload upload = ensureGetUpload(blobStore, uuid);
    // The stored name comes from the earliest chunk's header, which create sets.
    if (!upload.getName().equals(name)) {
      throw new IllegalStateException(String.format("Attempting to add to upload with uuid: %s and name: %s with different name: %s",
          uuid, upload.getName(), name));
    }
    return upload.addBlob(range, payload);
  }

  @Override
  public Upload complete(final String name,
             final String uuid,
             final Optional<Range<Long>> range,
             final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    final BlobStore blobStore = blobStoreProvider.get();
    final Upload upload = ensureGetUpload(blobStore, uuid);
    if (!upload.getName().equals(name)) {
      throw new IllegalStateException(String.format("Attempting to complete upload with uuid: %s and name: %s with different name: %s",
          uuid, upload.getName(), name));
    }
    // Calls addBlob directly, so Upload.complete's completion log line is not written.
    upload.addBlob(range,payload);
    return upload;
  }

  @Override
  public long offset(final String name, final String uuid)
      throws IOException
  {
    final BlobStore blobStore = blobStoreProvider.get();
    final Upload upload = ensureGetUpload(blobStore, uuid);
    if (!upload.getName().equals(name)) {
      throw new IllegalStateException(String.format("Attempting to request upload status for uuid: %s and name: %s with different name: %s",
          uuid, upload.getName(), name));
    }
    // Example: length 10 reports 9; length 0 gives max(0, -1) = 0, so an empty upload and a 1-byte
    // upload both report 0.
    return Math.max(0, upload.length()-1);
  }

  @Override
  public void cancel(final String uuid) throws IOException {
    final BlobStore blobStore = blobStoreProvider.get();
    final Upload upload = ensureGetUpload(blobStore, uuid);
    // Unlike the other operations, cancel checks no name before deleting every chunk.
    upload.cleanup();
  }

  /**
   * Throws IllegalStateException when no readable chunk exists for the uuid.
   */
  private synchronized Upload ensureGetUpload(final BlobStore blobStore, final String uuid) throws IOException {
    Upload upload = new Upload(blobStore, uuid);
    if (!upload.exists()) {
      throw new IllegalStateException("Missing upload with uuid: " + uuid);
    }
    return upload;
  }

  /**
   * Returns null when the read throws a RuntimeException; purgeUploads filters that out, so one
   * unreadable blob does not stop the purge.
   */
  private Blob getIncompleteUploadBlob(final BlobId blobId, final BlobStore blobStore)
  {
    Blob blob = null;
    try {
      blob = blobStore.get(blobId);
    }
    catch (RuntimeException e) {
      log.warn("Failed to get 'Docker incomplete upload' blob file: {}", blobId, e);
    }
    return blob;
  }

  /**
   * A delete that fails is logged and skipped so the remaining chunks are still purged.
   */
  private void purgeIncompleteUploadBlob(final BlobId blobId, final BlobStore blobStore)
  {
    try {
      blobStore.delete(blobId, "Docker uploads purged.");
    }
    catch (RuntimeException e) {
      log.warn("Failed to delete 'Docker incomplete upload' blob file: {}", blobId, e);
    }
  }

  @Override
  public synchronized void purgeUploads(final Duration age) {
    BlobStore blobStore = blobStoreProvider.get();
    // Cancellation is checked once, before the scan, and not for each blob.
    CancelableHelper.checkCancellation();
    final Instant nowTimestamp = Instant.now();
    blobStore.getDirectPathBlobIdStream(Upload.DOCKER_BLOB_PREFIX)
        .map(blobId -> getIncompleteUploadBlob(blobId, blobStore))
        .filter(Objects::nonNull)
        .filter(blob -> {
          final Instant blobBirthTime = Instant.ofEpochMilli(blob.getMetrics().getCreationTime().getMillis());
          // Example: with a 24-hour age, a chunk created 25 hours ago is purged, while a newer
          // chunk of the same upload stays.
          return blobBirthTime.plus(age).isBefore(nowTimestamp);
        })
        .forEach(blob -> purgeIncompleteUploadBlob(blob.getId(), blobStore));
  }

  /**
   * Called only from startUpload's trace logging.
   */
  private synchronized List<Blob> blobsByName(final BlobStore blobStore, final String name) {
    return blobStore.getDirectPathBlobIdStream(Upload.DOCKER_BLOB_PREFIX)
        .filter(blobId -> blobIsNotDeleted(blobId, blobStore))
        .map(blobStore::get)
        .filter(Objects::nonNull)
        .filter(blob -> name.equals(blob.getHeaders().get(Upload.DOCKER_BLOB_NAME)))
        .collect(Collectors.toList());
  }

  /**
   * Missing attributes (null) count as deleted, so such ids are skipped.
   */
  private static boolean blobIsNotDeleted(final BlobId blobId, final BlobStore blobStore) {
    final Optional<BlobAttributes> blobAttributes = Optional.ofNullable(blobStore.getBlobAttributes(blobId));
    if (blobAttributes.isPresent() && !blobAttributes.get().isDeleted()) {
      return true;
    }
    return false;
  }
}
