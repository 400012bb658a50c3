package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The V2 catalog: the names of a registry's images.
 */
public class V2CatalogResult
{
  private final List<String> repositories = new ArrayList<>();

  public List<String> getRepositories() {
    return repositories;
  }
}
