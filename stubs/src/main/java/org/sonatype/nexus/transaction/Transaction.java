// Stand-in for the host's transaction.
package org.sonatype.nexus.transaction;

/**
 * A storage transaction.
 */
public interface Transaction
    extends AutoCloseable
{
  void begin();

  void commit();

  void rollback();

  boolean isActive();

  @Override
  void close();
}
