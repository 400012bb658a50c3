// Stand-in for the host's continuation helpers.
package org.sonatype.nexus.common.entity;

import java.util.Iterator;
import java.util.function.BiFunction;

import com.google.common.collect.AbstractIterator;

/**
 * Iterates browses page by page.
 */
public final class Continuations
{
  public static final int BROWSE_LIMIT = 1000;

  private Continuations() {
  }

  /**
   * Every item of the browse, fetching the next page when the current one is used up, until a page is empty.
   */
  public static <T> Iterable<T> iterableOf(final BiFunction<Integer, String, Continuation<T>> browse) {
    return () -> new AbstractIterator<T>()
    {
      private Continuation<T> page = browse.apply(BROWSE_LIMIT, null);

      private Iterator<T> items = page.iterator();

      @Override
      protected T computeNext() {
        while (!items.hasNext()) {
          if (page.isEmpty()) {
            return endOfData();
          }
          page = browse.apply(BROWSE_LIMIT, page.nextContinuationToken());
          items = page.iterator();
        }
        return items.next();
      }
    };
  }
}
