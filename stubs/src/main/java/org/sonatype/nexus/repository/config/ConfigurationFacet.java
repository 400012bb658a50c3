// Stand-in for the host's configuration facet: reads a configuration section as a bean and checks it with bean
// validation.
package org.sonatype.nexus.repository.config;

import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.validation.ConstraintViolations;

/**
 * Reads and validates configuration sections; keys the bean has no field for are ignored.
 */
public class ConfigurationFacet
    extends FacetSupport
{
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

  public <T> T readSection(final Configuration configuration, final String section, final Class<T> type) {
    return MAPPER.convertValue(configuration.attributes(section).backing(), type);
  }

  /**
   * @throws javax.validation.ConstraintViolationException with every violation of the section's bean
   */
  public void validateSection(final Configuration configuration,
                              final String section,
                              final Class<?> type,
                              final Class<?>... groups)
  {
    Set<ConstraintViolation<?>> violations =
        new HashSet<>(VALIDATOR.validate(readSection(configuration, section, type), groups));
    ConstraintViolations.maybePropagate(violations, log);
  }
}
