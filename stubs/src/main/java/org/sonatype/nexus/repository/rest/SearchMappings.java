// Stand-in for the host's search mapping contribution point.
package org.sonatype.nexus.repository.rest;

/**
 * A format's search mappings.
 */
public interface SearchMappings
{
  Iterable<SearchMapping> get();
}
