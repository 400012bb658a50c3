package com.telralix.nexus.ahc.internal.datastore;

import com.google.common.base.Preconditions;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.selector.VariableSource;

/**
 * Applies content selector read permissions to datastore assets.
 */
@Named
@Singleton
public class DatastorePermissionChecker
    extends ComponentSupport
{
  private final ContentPermissionChecker contentPermissionChecker;

  private final VariableResolverAdapterManager variableResolverAdapterManager;

  @Inject
  public DatastorePermissionChecker(
      final ContentPermissionChecker contentPermissionChecker,
      final VariableResolverAdapterManager variableResolverAdapterManager)
  {
    this.contentPermissionChecker = Preconditions.checkNotNull(contentPermissionChecker);
    this.variableResolverAdapterManager = Preconditions.checkNotNull(variableResolverAdapterManager);
  }

  /**
   * Builds the selector variables from the asset's path with the resolver for the repository's format, then
   * checks the "read" action for the repository and format.
   */
  public boolean isAccessPermitted(final Repository repository, final FluentAsset asset) {
    String format = repository.getFormat().getValue();
    VariableSource variableSource = variableResolverAdapterManager.get(format).fromPath(asset.path(), format);
    return contentPermissionChecker.isPermitted(repository.getName(), format, "read", variableSource);
  }
}
