package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.cache.CacheControllerHolder.CacheType;

/**
 * The kinds of docker assets; the name is stored as the asset's {@code asset_kind} attribute.
 */
public enum AssetKind
{
  IMAGES, TAGS, TAG, LAYER_METADATA, LAYER_CONTENT, LAYER_ANCESTRY, SEARCH, MANIFEST, BLOB, TAG_LIST, CATALOG;

  /**
   * Layers and blobs are cached as content, the rest as metadata.
   */
  public CacheType getCacheType() {
    return this == BLOB || this == LAYER_CONTENT ? CacheType.CONTENT : CacheType.METADATA;
  }
}
