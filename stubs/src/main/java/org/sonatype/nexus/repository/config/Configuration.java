// Stand-in for the host's repository configuration: attribute sections by name.
package org.sonatype.nexus.repository.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.sonatype.nexus.common.collect.NestedAttributesMap;

/**
 * A repository's configuration.
 */
public class Configuration
{
  private final Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();

  /**
   * The sections by name, read only.
   */
  public Map<String, Object> getAttributes() {
    return Collections.unmodifiableMap(attributes);
  }

  /**
   * The section, a live view created when absent.
   */
  public NestedAttributesMap attributes(final String section) {
    return new NestedAttributesMap(section, attributes.computeIfAbsent(section, k -> new LinkedHashMap<>()));
  }
}
