// Stand-in for the host's URL constraint: an absolute http or https URL, or none.
package org.sonatype.nexus.validation.constraint;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.URI;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;

/**
 * The value, when set, is an absolute http or https URL.
 */
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = Url.Validator.class)
public @interface Url
{
  String message() default "Invalid URL";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};

  /**
   * Checks the URL.
   */
  class Validator
      implements ConstraintValidator<Url, URI>
  {
    @Override
    public boolean isValid(final URI value, final ConstraintValidatorContext context) {
      return value == null || value.getHost() != null
          && ("http".equalsIgnoreCase(value.getScheme()) || "https".equalsIgnoreCase(value.getScheme()));
    }
  }
}
