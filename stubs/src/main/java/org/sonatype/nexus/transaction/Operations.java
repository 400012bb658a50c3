// Stand-in for the host's transactional operation runner: what the host's method interception does.
package org.sonatype.nexus.transaction;

import java.util.function.Supplier;

/**
 * Runs work in a unit of work: a new transaction from the supplier is begun and bound to the thread,
 * committed when the work returns and rolled back when it throws. Work started while a transaction is
 * already open on the thread joins it.
 */
public class Operations
{
  private final Supplier<? extends Transaction> db;

  public Operations(final Supplier<? extends Transaction> db) {
    this.db = db;
  }

  public Operations withDb(final Supplier<? extends Transaction> supplier) {
    return new Operations(supplier);
  }

  public <E extends Exception> void run(final VoidWork<E> work) throws E {
    call(() -> {
      work.run();
      return null;
    });
  }

  public <T, E extends Exception> T call(final Work<T, E> work) throws E {
    if (UnitOfWork.peek() != null) {
      return work.call();
    }
    try (Transaction tx = db.get()) {
      tx.begin();
      UnitOfWork.bind(tx);
      try {
        T result = work.call();
        tx.commit();
        return result;
      }
      catch (Throwable e) {
        tx.rollback();
        throw e;
      }
      finally {
        UnitOfWork.bind(null);
      }
    }
  }

  /**
   * Work that returns a value.
   */
  public interface Work<T, E extends Exception>
  {
    T call() throws E;
  }

  /**
   * Work that returns nothing.
   */
  public interface VoidWork<E extends Exception>
  {
    void run() throws E;
  }
}
