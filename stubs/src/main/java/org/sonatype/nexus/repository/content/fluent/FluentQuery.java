// Stand-in for the host's fluent query.
package org.sonatype.nexus.repository.content.fluent;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

/**
 * Content found by a query, browsed a page at a time.
 */
@FunctionalInterface
public interface FluentQuery<T>
{
  /**
   * At most limit items, after those the token (of a page before) ends with; a null token starts at the first.
   */
  Continuation<T> browse(int limit, @Nullable String continuationToken);
}
