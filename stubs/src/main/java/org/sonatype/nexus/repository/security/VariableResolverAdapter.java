// Stand-in for the host's per-format source of content selector variables.
package org.sonatype.nexus.repository.security;

import com.google.common.collect.ImmutableMap;
import org.sonatype.nexus.selector.VariableSource;

/**
 * Resolves the selector variables of a format's content.
 */
public interface VariableResolverAdapter
{
  /**
   * The variables of content at a path (datastore storage): its format and path.
   */
  default VariableSource fromPath(final String path, final String format) {
    return new VariableSource(ImmutableMap.of("format", format, "path", path));
  }
}
