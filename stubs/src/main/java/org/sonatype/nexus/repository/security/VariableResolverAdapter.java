// Stand-in for the host's per-format source of content selector variables.
package org.sonatype.nexus.repository.security;

/**
 * Resolves the selector variables of a format's content.
 */
public interface VariableResolverAdapter
{
}
