// Stand-in for the host's search mapping: a search alias for a stored attribute.
package org.sonatype.nexus.repository.rest;

/**
 * Maps a search alias to an attribute.
 */
public class SearchMapping
{
  private final String alias;

  private final String attribute;

  private final String description;

  public SearchMapping(final String alias, final String attribute, final String description) {
    this.alias = alias;
    this.attribute = attribute;
    this.description = description;
  }

  public String getAlias() {
    return alias;
  }

  public String getAttribute() {
    return attribute;
  }

  public String getDescription() {
    return description;
  }
}
