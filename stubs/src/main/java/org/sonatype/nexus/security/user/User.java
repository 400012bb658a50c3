// Stand-in for the host's user record.
package org.sonatype.nexus.security.user;

/**
 * A user: id and email address.
 */
public class User
{
  private final String userId;

  private final String emailAddress;

  public User(final String userId, final String emailAddress) {
    this.userId = userId;
    this.emailAddress = emailAddress;
  }

  public String getUserId() {
    return userId;
  }

  public String getEmailAddress() {
    return emailAddress;
  }
}
