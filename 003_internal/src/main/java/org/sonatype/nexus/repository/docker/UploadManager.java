/*
 * An upload is opened under a repository name and then fed payloads, each with an optional byte
 * range that can be refused with InvalidUploadRangeException, until complete returns the finished
 * Upload. Calls address an upload by name and uuid, except cancel, which takes only the uuid.
 */
package org.sonatype.nexus.repository.docker;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import com.google.common.collect.Range;
import org.sonatype.nexus.repository.docker.internal.InvalidUploadRangeException;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Keeps the chunked blob uploads of a repository until they are completed, cancelled or purged.
 */
public interface UploadManager
{
  Upload startUpload(String name) throws IOException;

  Range<Long> add(String name, String uuid, Optional<Range<Long>> range, Payload payload)
      throws IOException, InvalidUploadRangeException;

  Upload complete(String name, String uuid, Optional<Range<Long>> range, Payload payload)
      throws IOException, InvalidUploadRangeException;

  long offset(String name, String uuid) throws IOException;

  void cancel(String uuid) throws IOException;

  void purgeUploads(Duration age);
}
