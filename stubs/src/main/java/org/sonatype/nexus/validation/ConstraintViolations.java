// Stand-in for the host's constraint violation helper.
package org.sonatype.nexus.validation;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;

import org.slf4j.Logger;

/**
 * Throws collected violations together.
 */
public final class ConstraintViolations
{
  private ConstraintViolations() {
  }

  /**
   * @throws ConstraintViolationException with all the violations, when there are any
   */
  public static void maybePropagate(final Set<ConstraintViolation<?>> violations, final Logger log) {
    if (!violations.isEmpty()) {
      ConstraintViolationException e = new ConstraintViolationException(violations);
      log.warn("Validation failed: {}", e.getMessage());
      throw e;
    }
  }
}
