/*
 * Decides whether read access to an asset is permitted in its repository. It looks up the variable
 * resolver registered for the asset's format, builds a VariableSource from the asset, and asks
 * ContentPermissionChecker about the "read" action on the repository name and the asset's format.
 */
package com.telralix.nexus.ahc.internal.orient;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetVariableResolver;
import org.sonatype.nexus.selector.VariableSource;

@Named
@Singleton
public class OrientPermissionChecker
    extends ComponentSupport
{

  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapterManager variableResolverAdapterManager;

  @Inject
  public OrientPermissionChecker(
      final ContentPermissionChecker contentPermissionChecker,
      final VariableResolverAdapterManager variableResolverAdapterManager)
  {
    this.contentPermissionChecker = Preconditions.checkNotNull(contentPermissionChecker);
    this.variableResolverAdapterManager = Preconditions.checkNotNull(variableResolverAdapterManager);
  }

  public boolean isAccessPermitted(final Repository repository, final Asset asset) {
    // The cast requires the resolver registered for the format to be an AssetVariableResolver; any
    // other type throws ClassCastException.
    AssetVariableResolver assetVariableResolver = (AssetVariableResolver)
        variableResolverAdapterManager.get(asset.format());
    VariableSource variableSource = assetVariableResolver.fromAsset(asset);
    // The format comes from the asset itself, while only the repository's name is taken from the
    // repository argument.
    return contentPermissionChecker.isPermitted(repository.getName(), asset.format(), "read", variableSource);
  }
}
