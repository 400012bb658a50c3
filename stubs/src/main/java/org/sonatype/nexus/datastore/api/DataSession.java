// Stand-in for the host's data store session: a MyBatis session on the data store's database.
package org.sonatype.nexus.datastore.api;

import org.sonatype.nexus.transaction.Transaction;

/**
 * A session with an open transaction; closing it without a commit rolls the transaction back.
 */
public interface DataSession<T extends Transaction>
    extends AutoCloseable
{
  /**
   * The mapper of the type, working in this session.
   */
  <D extends DataAccess> D access(Class<D> type);

  T getTransaction();

  @Override
  void close();
}
