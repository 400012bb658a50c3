// Stand-in for the host's content selector variables.
package org.sonatype.nexus.selector;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * The variables a content selector sees, by name.
 */
public class VariableSource
{
  private final Map<String, Object> variables;

  public VariableSource(final Map<String, Object> variables) {
    this.variables = ImmutableMap.copyOf(variables);
  }

  public Map<String, Object> getVariables() {
    return variables;
  }
}
