// Stand-in for the host's security system: users, passwords and permissions in an in-memory Shiro realm.
package org.sonatype.nexus.security;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.security.user.UserNotFoundException;

/**
 * Knows the users and who is logged in on the current thread.
 */
public class SecuritySystem
{
  private final Realm realm = new Realm();

  private final DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);

  private final Map<String, User> users = new ConcurrentHashMap<>();

  public SecuritySystem() {
    SecurityUtils.setSecurityManager(securityManager);
  }

  /**
   * Adds a user with a password and Shiro permission strings.
   */
  public void addUser(final User user, final String password, final String... permissions) {
    SimpleAccount account = new SimpleAccount(user.getUserId(), password, realm.getName());
    account.addStringPermissions(Arrays.asList(permissions));
    realm.put(account);
    users.put(user.getUserId(), user);
  }

  /**
   * Logs the user in and binds the subject to the current thread, as the host does for each request.
   */
  public void login(final String userId, final String password) {
    Subject subject = new Subject.Builder(securityManager).buildSubject();
    subject.login(new UsernamePasswordToken(userId, password));
    ThreadContext.bind(subject);
  }

  public User currentUser() throws UserNotFoundException {
    Object principal = SecurityUtils.getSubject().getPrincipal();
    User user = principal == null ? null : users.get(principal.toString());
    if (user == null) {
      throw new UserNotFoundException(String.valueOf(principal));
    }
    return user;
  }

  private static class Realm
      extends SimpleAccountRealm
  {
    void put(final SimpleAccount account) {
      add(account);
    }
  }
}
