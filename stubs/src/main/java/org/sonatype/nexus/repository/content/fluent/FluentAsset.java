// Stand-in for the host's fluent asset: an asset row of the content store with its blob.
package org.sonatype.nexus.repository.content.fluent;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BlobPayload;

/**
 * A stored asset; its changes are written to the store at once.
 */
public class FluentAsset
    implements Asset
{
  private static final String LAST_VERIFIED = "last_verified";

  private final ContentFacetSupport facet;

  private final long id;

  private final String path;

  private final String kind;

  private final Long componentId;

  private final String blobId;

  private String attributes;

  private OffsetDateTime lastUpdated;

  /**
   * Here FluentAsset is a concrete class built from a raw store row; in Nexus it is an interface
   * whose instances come from the content facet.
   */
  FluentAsset(final ContentFacetSupport facet, final Map<String, Object> row) {
    this.facet = facet;
    this.id = (Long) row.get("id");
    this.path = (String) row.get("path");
    this.kind = (String) row.get("kind");
    this.componentId = (Long) row.get("component_id");
    this.blobId = (String) row.get("blob_id");
    this.attributes = (String) row.get("attributes");
    this.lastUpdated = (OffsetDateTime) row.get("last_updated");
  }

  long id() {
    return id;
  }

  String blobId() {
    return blobId;
  }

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
    return Rows.attributes(attributes);
  }

  public NestedAttributesMap attributes(final String key) {
    return attributes().child(key);
  }

  public OffsetDateTime lastUpdated() {
    return lastUpdated;
  }

  /**
   * Replaces the attribute and stores the asset's attributes.
   */
  public FluentAsset withAttribute(final String key, final Object value) {
    NestedAttributesMap changed = attributes();
    changed.set(key, value);
    attributes = Rows.json(changed);
    lastUpdated = Rows.now();
    facet.formatStore().update("UPDATE asset SET attributes = ?, last_updated = ? WHERE id = ?", attributes,
        lastUpdated, id);
    return this;
  }

  public FluentAsset markAsDownloaded() {
    facet.formatStore().update("UPDATE asset SET last_downloaded = ? WHERE id = ?", Rows.now(), id);
    return this;
  }

  /**
   * Records the cache info and ETag of proxied content under the {@code cache} attributes; hosted content has none.
   */
  public FluentAsset markAsCached(final Content content) {
    CacheInfo cacheInfo = content.getAttributes().get(CacheInfo.class);
    if (cacheInfo == null) {
      return this;
    }
    Map<String, Object> cache = new HashMap<>();
    cache.put(LAST_VERIFIED, cacheInfo.getLastVerified().getMillis());
    if (content.getAttributes().contains(Content.CONTENT_ETAG)) {
      cache.put(Content.CONTENT_ETAG, content.getAttributes().get(Content.CONTENT_ETAG));
    }
    return withAttribute("cache", cache);
  }

  /**
   * The asset's blob, of the content type it was stored with, with the asset and its cache info.
   */
  public Content download() {
    Blob blob = facet.stores().blobStore.get(new BlobId(blobId));
    if (blob == null) {
      throw new IllegalStateException("Blob not found for " + path);
    }
    Content content = new Content(new BlobPayload(blob, blob.getHeaders().get(BlobStore.CONTENT_TYPE_HEADER)));
    content.getAttributes().set(FluentAsset.class, this);
    NestedAttributesMap cache = attributes("cache");
    if (cache.contains(LAST_VERIFIED)) {
      content.getAttributes().set(CacheInfo.class, new CacheInfo(new DateTime(cache.get(LAST_VERIFIED, Long.class))));
      content.getAttributes().set(Content.CONTENT_ETAG, cache.get(Content.CONTENT_ETAG));
    }
    return content;
  }

  public Optional<Component> component() {
    return componentId == null ? Optional.empty() : facet.formatStore()
        .select("SELECT * FROM component WHERE id = ?", componentId).stream()
        .<Component>map(row -> new FluentComponent(facet, row)).findFirst();
  }

  /**
   * Deletes the asset and its blob.
   */
  public boolean delete() {
    if (blobId != null) {
      facet.stores().blobStore.delete(new BlobId(blobId), "Deleted " + path);
    }
    return facet.formatStore().update("DELETE FROM asset WHERE id = ?", id) > 0;
  }

  @Override
  public String toString() {
    return path;
  }
}
