// Stand-in for the host's fluent component: a component row of the content store.
package org.sonatype.nexus.repository.content.fluent;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

/**
 * A stored component; its changes are written to the store at once.
 */
public class FluentComponent
    implements Component
{
  private final ContentFacetSupport facet;

  private final long id;

  private final String name;

  private final String version;

  private String attributes;

  FluentComponent(final ContentFacetSupport facet, final Map<String, Object> row) {
    this.facet = facet;
    this.id = (Long) row.get("id");
    this.name = (String) row.get("name");
    this.version = (String) row.get("version");
    this.attributes = (String) row.get("attributes");
  }

  long id() {
    return id;
  }

  @Override
  public String name() {
    return name;
  }

  @Override
  public String version() {
    return version;
  }

  @Override
  public NestedAttributesMap attributes() {
    return Rows.attributes(attributes);
  }

  public NestedAttributesMap attributes(final String key) {
    return attributes().child(key);
  }

  /**
   * Replaces the attribute and stores the component's attributes.
   */
  public FluentComponent withAttribute(final String key, final Object value) {
    NestedAttributesMap changed = attributes();
    changed.set(key, value);
    attributes = Rows.json(changed);
    facet.formatStore().update("UPDATE component SET attributes = ?, last_updated = ? WHERE id = ?", attributes,
        Rows.now(), id);
    return this;
  }

  public List<FluentAsset> assets() {
    return facet.formatStore().select("SELECT * FROM asset WHERE component_id = ? ORDER BY id", id).stream()
        .map(row -> new FluentAsset(facet, row)).collect(Collectors.toList());
  }

  /**
   * Deletes the component with its assets.
   */
  public boolean delete() {
    assets().forEach(FluentAsset::delete);
    return facet.formatStore().update("DELETE FROM component WHERE id = ?", id) > 0;
  }

  @Override
  public String toString() {
    return name + ":" + version;
  }
}
