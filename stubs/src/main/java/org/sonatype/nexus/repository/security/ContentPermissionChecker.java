// Stand-in for the host's content permission check: asks Shiro whether the current subject holds the grant.
package org.sonatype.nexus.repository.security;

import org.apache.shiro.SecurityUtils;
import org.sonatype.nexus.selector.VariableSource;

/**
 * Checks an action on a repository's content of a format against the current subject's grants.
 */
public class ContentPermissionChecker
{
  /**
   * The Shiro permission that grants the action on the repository's content.
   */
  public static String permission(final String repositoryName, final String format, final String action) {
    return "nexus:repository-view:" + format + ":" + repositoryName + ":" + action;
  }

  public boolean isPermitted(final String repositoryName,
                             final String format,
                             final String action,
                             final VariableSource variableSource)
  {
    return SecurityUtils.getSubject().isPermitted(permission(repositoryName, format, action));
  }
}
