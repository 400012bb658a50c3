package org.sonatype.nexus.repository.docker.internal;

/**
 * A chunk of a blob upload sent with a range that does not continue the upload.
 */
public class InvalidUploadRangeException
    extends Exception
{
  public InvalidUploadRangeException(final String message) {
    super(message);
  }
}
