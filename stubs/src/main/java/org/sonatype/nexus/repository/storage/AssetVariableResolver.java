// Stand-in for the host's variable resolver of assets (orient storage).
package org.sonatype.nexus.repository.storage;

import com.google.common.collect.ImmutableMap;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.selector.VariableSource;

/**
 * The selector variables of an asset: its format and path.
 */
public class AssetVariableResolver
    implements VariableResolverAdapter
{
  public VariableSource fromAsset(final Asset asset) {
    return new VariableSource(ImmutableMap.of("format", asset.format(), "path", "/" + asset.name()));
  }
}
