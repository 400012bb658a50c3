// Stand-in for the host's missing-user error.
package org.sonatype.nexus.security.user;

/**
 * No user record for the id.
 */
public class UserNotFoundException
    extends Exception
{
  public UserNotFoundException(final String userId) {
    super("User not found: " + userId);
  }
}
