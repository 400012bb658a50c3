// Stand-in for the host's data access marker: a MyBatis mapper of the data store.
package org.sonatype.nexus.datastore.api;

/**
 * A mapper whose statements (and schema) are in the XML file beside it.
 */
public interface DataAccess
{
  /**
   * Creates the mapper's tables; called once, when the data store first hands the mapper out.
   */
  void createSchema();
}
