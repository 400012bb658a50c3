// Stand-in for the host's cache controllers of a proxy: one for content, one for metadata.
package org.sonatype.nexus.repository.cache;

import java.util.EnumMap;
import java.util.Map;

/**
 * The cache controller of each cache type.
 */
public class CacheControllerHolder
{
  /**
   * Content (large, rarely changing) or metadata (small, changing).
   */
  public enum CacheType
  {
    CONTENT, METADATA
  }

  private final Map<CacheType, CacheController> controllers = new EnumMap<>(CacheType.class);

  public CacheControllerHolder(final CacheController content, final CacheController metadata) {
    controllers.put(CacheType.CONTENT, content);
    controllers.put(CacheType.METADATA, metadata);
  }

  public CacheController require(final CacheType type) {
    return controllers.get(type);
  }
}
