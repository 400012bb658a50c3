// Stand-in for the host's proxy facet base on datastore storage: the get pipeline of ProxyFacetSupport, with storage
// calls made directly (the content API writes at once) and a stale copy that the remote confirms marked as cached.
package org.sonatype.nexus.repository.content.facet;

import java.io.IOException;

import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.transaction.Operations;

/**
 * A proxy repository's content on datastore storage; configured as {@link ProxyFacetSupport} is.
 */
public abstract class ContentProxyFacetSupport
    extends ProxyFacetSupport
{
  /**
   * Records the new cache info with the asset that the stale content was read from.
   */
  @Override
  protected void indicateVerified(final Context context, final Content content, final CacheInfo cacheInfo) {
    FluentAsset asset = content.getAttributes().get(FluentAsset.class);
    if (asset != null) {
      content.getAttributes().set(CacheInfo.class, cacheInfo);
      asset.markAsCached(content);
    }
  }

  @Override
  protected <T> T inUnitOfWork(final Operations.Work<T, IOException> work) throws IOException {
    return work.call();
  }
}
