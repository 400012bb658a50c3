// Stand-in for the host's fluent components of a repository.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

/**
 * The components of a repository.
 */
public class FluentComponents
{
  private final ContentFacetSupport facet;

  public FluentComponents(final ContentFacetSupport facet) {
    this.facet = facet;
  }

  public FluentComponentBuilder name(final String name) {
    return new FluentComponentBuilder(facet, name);
  }

  /**
   * The components matching the filter, a SQL condition on the columns {@code namespace}, {@code name},
   * {@code version}, {@code attributes} (JSON text) and {@code last_updated}.
   */
  public FluentQuery<FluentComponent> byFilter(final String filter, final Map<String, Object> filterParams) {
    return Rows.byFilter(facet, "component", filter, filterParams, row -> new FluentComponent(facet, row));
  }

  /**
   * The distinct names of the components in the namespace, sorted.
   */
  public Collection<String> names(final String namespace) {
    return facet.formatStore().select("SELECT DISTINCT name FROM component WHERE repository = ? AND namespace = ?"
        + " ORDER BY name", facet.repository().getName(), namespace).stream()
        .map(row -> (String) row.get("name")).collect(Collectors.toList());
  }
}
