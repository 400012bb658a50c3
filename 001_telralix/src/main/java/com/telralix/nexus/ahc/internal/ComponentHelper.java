package com.telralix.nexus.ahc.internal;

import java.util.Map;

import org.sonatype.nexus.coreui.ComponentXO;

/**
 * Lists a component's scannable, readable archives.
 */
public interface ComponentHelper
{
  /**
   * @return asset id to file name of the component's scannable, readable archives
   */
  Map<String, String> getAssetIdToFilename(ComponentXO componentXO);
}
