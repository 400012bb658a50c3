// Stand-in for the host's fluent assets of a repository.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;

import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

/**
 * The assets of a repository.
 */
public class FluentAssets
{
  private final ContentFacetSupport facet;

  public FluentAssets(final ContentFacetSupport facet) {
    this.facet = facet;
  }

  public FluentAssetBuilder path(final String path) {
    return new FluentAssetBuilder(facet, path);
  }

  /**
   * The assets matching the filter, a SQL condition on the columns {@code path}, {@code kind},
   * {@code component_id}, {@code attributes} (JSON text) and {@code last_updated}.
   */
  public FluentQuery<FluentAsset> byFilter(final String filter, final Map<String, Object> filterParams) {
    return Rows.byFilter(facet, "asset", filter, filterParams, row -> new FluentAsset(facet, row));
  }
}
