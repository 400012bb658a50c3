// Stand-in for the host's fluent component builder.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Optional;

import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

/**
 * Finds or creates the component of a namespace (empty unless set), name and version.
 */
public class FluentComponentBuilder
{
  private final ContentFacetSupport facet;

  private final String name;

  private String namespace = "";

  private String version = "";

  FluentComponentBuilder(final ContentFacetSupport facet, final String name) {
    this.facet = facet;
    this.name = name;
  }

  public FluentComponentBuilder namespace(final String namespace) {
    this.namespace = namespace;
    return this;
  }

  public FluentComponentBuilder version(final String version) {
    this.version = version;
    return this;
  }

  public Optional<FluentComponent> find() {
    return facet.formatStore().select("SELECT * FROM component WHERE repository = ? AND namespace = ? AND name = ?"
        + " AND version = ?", facet.repository().getName(), namespace, name, version).stream()
        .map(row -> new FluentComponent(facet, row)).findFirst();
  }

  /**
   * The component, created with no attributes when missing.
   */
  public FluentComponent getOrCreate() {
    return find().orElseGet(() -> {
      facet.formatStore().update("INSERT INTO component (repository, namespace, name, version, attributes,"
          + " last_updated) VALUES (?, ?, ?, ?, '{}', ?)", facet.repository().getName(), namespace, name, version,
          Rows.now());
      return find().get();
    });
  }
}
