// Stand-in for the host's lifecycle marker: the host starts a marked component in its phase and stops it at shutdown.
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a component the host starts and stops.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedLifecycle
{
  Phase phase();

  /**
   * When in the host's start a component starts.
   */
  enum Phase
  {
    TASKS
  }
}
