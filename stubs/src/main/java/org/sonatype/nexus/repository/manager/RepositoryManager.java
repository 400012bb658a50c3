// Stand-in for the host's repository manager: repositories kept in memory by name.
package org.sonatype.nexus.repository.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Repository;

/**
 * Knows the repositories by name.
 */
public class RepositoryManager
{
  private final Map<String, Repository> repositories = new ConcurrentHashMap<>();

  public void add(final Repository repository) {
    repositories.put(repository.getName(), repository);
  }

  @Nullable
  public Repository get(final String name) {
    return repositories.get(name);
  }
}
