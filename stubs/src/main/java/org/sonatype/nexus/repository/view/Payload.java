// Stand-in for the host's request/response payload.
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

/**
 * Content that can be opened as a stream, with its size (-1 when unknown) and content type.
 */
public interface Payload
{
  InputStream openInputStream() throws IOException;

  long getSize();

  @Nullable
  String getContentType();
}
