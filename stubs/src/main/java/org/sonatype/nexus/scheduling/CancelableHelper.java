// Stand-in for the host's task cancellation check: a task is cancelled by interrupting its thread.
package org.sonatype.nexus.scheduling;

import java.util.concurrent.CancellationException;

/**
 * Lets long work stop when its task is cancelled.
 */
public final class CancelableHelper
{
  private CancelableHelper() {
  }

  /**
   * @throws CancellationException when the current task was cancelled
   */
  public static void checkCancellation() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException("Task cancelled");
    }
  }
}
