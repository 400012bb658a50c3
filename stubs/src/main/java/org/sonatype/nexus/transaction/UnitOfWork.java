// Stand-in for the host's unit of work: the transaction bound to the current thread.
package org.sonatype.nexus.transaction;

import javax.annotation.Nullable;

/**
 * Holds the current thread's transaction.
 */
public final class UnitOfWork
{
  private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();

  private UnitOfWork() {
  }

  /**
   * The transaction of the unit of work open on this thread.
   *
   * @throws IllegalStateException when none is open
   */
  @SuppressWarnings("unchecked")
  public static <T extends Transaction> T currentTx() {
    Transaction tx = CURRENT.get();
    if (tx == null) {
      throw new IllegalStateException("No transaction open on this thread");
    }
    return (T) tx;
  }

  @Nullable
  static Transaction peek() {
    return CURRENT.get();
  }

  static void bind(@Nullable final Transaction tx) {
    CURRENT.set(tx);
  }
}
