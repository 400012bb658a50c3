// Stand-in for the host's registry of variable resolvers: one per format, with a default.
package org.sonatype.nexus.repository.security;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * Picks the variable resolver of a format.
 */
public class VariableResolverAdapterManager
{
  private final Map<String, VariableResolverAdapter> adapters;

  /**
   * @param adapters resolvers by format, the fallback under "default"
   */
  public VariableResolverAdapterManager(final Map<String, VariableResolverAdapter> adapters) {
    this.adapters = ImmutableMap.copyOf(adapters);
  }

  public VariableResolverAdapter get(final String format) {
    return adapters.getOrDefault(format, adapters.get("default"));
  }
}
