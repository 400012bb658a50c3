// Stand-in for the host's page of a browse.
package org.sonatype.nexus.common.entity;

/**
 * One page of results and the token that continues after it.
 */
public interface Continuation<T>
    extends Iterable<T>
{
  boolean isEmpty();

  /**
   * The key of the last item, which the next page starts after.
   */
  String nextContinuationToken();
}
