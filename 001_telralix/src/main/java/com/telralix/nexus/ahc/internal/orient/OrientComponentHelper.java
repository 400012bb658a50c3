/*
 * Maps each application asset of a component to its bare file name, keyed by the asset's entity
 * id. It reuses OrientApplicationLocator, so the same first-match, Maven, extension and permission
 * filters decide which assets appear.
 */
package com.telralix.nexus.ahc.internal.orient;

import com.google.common.base.Preconditions;
import com.telralix.nexus.ahc.internal.ComponentHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.repository.storage.Asset;

@Named
@Singleton
public class OrientComponentHelper implements ComponentHelper {
  private final OrientApplicationLocator applicationLocator;

  @Inject
  public OrientComponentHelper(final OrientApplicationLocator applicationLocator) {
    this.applicationLocator = Preconditions.checkNotNull(applicationLocator);
  }

  @Override
  public Map<String, String> getAssetIdToFilename(final ComponentXO componentXO) {
    Preconditions.checkNotNull(componentXO);
    Collection<Asset> assets = applicationLocator.getApplicationsFromComponent(componentXO);
    // Sized to the asset count; an empty collection gives an empty map.
    Map<String, String> assetIdToFilename = new HashMap<>(assets.size());
    for (Asset asset :assets) {
      String id = EntityHelper.id(asset).getValue();
      String filename = parseAssetFilename(asset.name());
      assetIdToFilename.put(id, filename);
    }
    return assetIdToFilename;
  }

  /**
   * Example: "org/x/app/1.0/app-1.0.jar" becomes "app-1.0.jar"; a name without '/' is returned
   * unchanged, and one ending in '/' gives "".
   */
  private String parseAssetFilename(final String assetName) {
    int idx = assetName.lastIndexOf('/');
    if (idx == -1) {
      return assetName;
    }
    return assetName.substring(idx + 1);
  }
}
