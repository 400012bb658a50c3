// Stand-in for the host's component base class: gives subclasses a logger.
package org.sonatype.goodies.common;

import org.slf4j.Logger;

/**
 * Base class of the host's components.
 */
public abstract class ComponentSupport
{
  protected final Logger log = Loggers.getLogger(getClass());
}
