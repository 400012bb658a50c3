// Stand-in for the host's response: a status and a payload.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

/**
 * What a repository answers a request with.
 */
public class Response
{
  private final Status status;

  private final Payload payload;

  public Response(final Status status, @Nullable final Payload payload) {
    this.status = status;
    this.payload = payload;
  }

  public Status getStatus() {
    return status;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }
}
