package org.sonatype.nexus.repository.docker.internal;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Content;

/**
 * The result of a completed blob upload: the stored blob, where to get it, its digest and the uploaded range.
 */
public class UploadCompletion
{
  private final Content content;

  private final String location;

  private final String dockerContentDigest;

  private final String range;

  public UploadCompletion(final Content content,
                          @Nullable final String location,
                          final String dockerContentDigest,
                          final String range)
  {
    this.content = content;
    this.location = location;
    this.dockerContentDigest = dockerContentDigest;
    this.range = range;
  }

  public Content getContent() {
    return content;
  }

  @Nullable
  public String getLocation() {
    return location;
  }

  public String getDockerContentDigest() {
    return dockerContentDigest;
  }

  public String getRange() {
    return range;
  }
}
