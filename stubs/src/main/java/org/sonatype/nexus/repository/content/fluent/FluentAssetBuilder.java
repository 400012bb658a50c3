// Stand-in for the host's fluent asset builder.
package org.sonatype.nexus.repository.content.fluent;

import java.util.LinkedHashMap;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Finds the asset at a path, or saves it with a blob.
 */
public class FluentAssetBuilder
{
  private final ContentFacetSupport facet;

  private final String path;

  private String kind = "";

  private Component component;

  private TempBlob blob;

  FluentAssetBuilder(final ContentFacetSupport facet, final String path) {
    this.facet = facet;
    this.path = path;
  }

  public FluentAssetBuilder kind(final String kind) {
    this.kind = kind;
    return this;
  }

  public FluentAssetBuilder component(final Component component) {
    this.component = component;
    return this;
  }

  public FluentAssetBuilder blob(final TempBlob blob) {
    this.blob = blob;
    return this;
  }

  public Optional<FluentAsset> find() {
    return facet.formatStore().select("SELECT * FROM asset WHERE repository = ? AND path = ?",
        facet.repository().getName(), path).stream().map(row -> new FluentAsset(facet, row)).findFirst();
  }

  /**
   * Stores the blob as the asset's, as the write policy allows: a new asset is created (with no attributes) of
   * the kind and component, an existing one gets the new blob in place of its old one.
   */
  public FluentAsset save() {
    Optional<FluentAsset> existing = find();
    Asset target = existing.isPresent() ? existing.get() : new Asset()
    {
      @Override
      public String path() {
        return path;
      }

      @Override
      public String kind() {
        return kind;
      }

      @Override
      public NestedAttributesMap attributes() {
        return new NestedAttributesMap("attributes", new LinkedHashMap<>());
      }
    };
    String replaced = existing.map(FluentAsset::blobId).orElse(null);
    Blob stored = facet.writeBlob(target, replaced != null, blob);
    if (replaced != null) {
      facet.stores().blobStore.delete(new BlobId(replaced), "Replaced " + path);
    }
    if (existing.isPresent()) {
      facet.formatStore().update("UPDATE asset SET blob_id = ?, last_updated = ? WHERE id = ?",
          stored.getId().toString(), Rows.now(), existing.get().id());
    }
    else {
      facet.formatStore().update("INSERT INTO asset (repository, path, kind, component_id, blob_id, attributes,"
              + " last_updated) VALUES (?, ?, ?, ?, ?, '{}', ?)", facet.repository().getName(), path, kind,
          component == null ? null : ((FluentComponent) component).id(), stored.getId().toString(), Rows.now());
    }
    return find().get();
  }
}
