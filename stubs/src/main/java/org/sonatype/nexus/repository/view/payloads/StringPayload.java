// Stand-in for the host's string payload.
package org.sonatype.nexus.repository.view.payloads;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

/**
 * A payload of a string's UTF-8 bytes.
 */
public class StringPayload
    extends BytesPayload
{
  public StringPayload(final String value, @Nullable final String contentType) {
    super(value.getBytes(StandardCharsets.UTF_8), contentType);
  }
}
