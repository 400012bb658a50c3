// Stand-in for the host's response status.
package org.sonatype.nexus.repository.view;

/**
 * An HTTP status code.
 */
public class Status
{
  private final int code;

  public Status(final int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public boolean isSuccessful() {
    return code >= 200 && code < 300;
  }

  @Override
  public String toString() {
    return String.valueOf(code);
  }
}
