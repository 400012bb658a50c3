// Stand-in for the host's logger helper: hands out slf4j loggers.
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logger factory.
 */
public final class Loggers
{
  private Loggers() {
  }

  public static Logger getLogger(final Class<?> type) {
    return LoggerFactory.getLogger(type);
  }
}
