package org.sonatype.nexus.repository.docker.internal;

/**
 * The kinds of docker assets; the name is stored as the asset's {@code asset_kind} attribute.
 */
public enum AssetKind
{
  IMAGES, TAGS, TAG, LAYER_METADATA, LAYER_CONTENT, LAYER_ANCESTRY, SEARCH, MANIFEST, BLOB, TAG_LIST, CATALOG
}
