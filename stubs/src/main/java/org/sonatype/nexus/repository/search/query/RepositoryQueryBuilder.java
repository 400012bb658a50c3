// Stand-in for the host's search query builder: a query limited to some repositories.
package org.sonatype.nexus.repository.search.query;

import org.elasticsearch.index.query.QueryBuilder;

/**
 * An Elasticsearch query and the repositories it searches.
 */
public class RepositoryQueryBuilder
{
  private final QueryBuilder query;

  private String[] repositories = new String[0];

  private RepositoryQueryBuilder(final QueryBuilder query) {
    this.query = query;
  }

  /**
   * The query, with no permission filtering.
   */
  public static RepositoryQueryBuilder unrestricted(final QueryBuilder query) {
    return new RepositoryQueryBuilder(query);
  }

  public RepositoryQueryBuilder inRepositories(final String... repositories) {
    this.repositories = repositories;
    return this;
  }

  QueryBuilder query() {
    return query;
  }

  String[] repositories() {
    return repositories;
  }
}
