package org.sonatype.nexus.repository.rubygems;

/**
 * Kinds of rubygems assets, stored as the {@code asset_kind} format attribute.
 */
public enum AssetKind
{
  SPECS_INDEX
}
