// Stand-in for the host's repository: a name, a format, a configuration and attached facets.
package org.sonatype.nexus.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.repository.config.Configuration;

/**
 * A repository.
 */
public class Repository
{
  private final String name;

  private final Format format;

  private final Configuration configuration;

  private final List<Facet> facets = new ArrayList<>();

  public Repository(final String name, final Format format, final Configuration configuration) {
    this.name = name;
    this.format = format;
    this.configuration = configuration;
  }

  public String getName() {
    return name;
  }

  public Format getFormat() {
    return format;
  }

  public Configuration getConfiguration() {
    return configuration;
  }

  public void attach(final Facet facet) throws Exception {
    facet.attach(this);
    facets.add(facet);
  }

  /**
   * The first attached facet of the type.
   */
  public <T> T facet(final Class<T> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst()
        .orElseThrow(() -> new IllegalStateException("Missing facet " + type.getSimpleName() + " on " + name));
  }

  public <T> Optional<T> optionalFacet(final Class<T> type) {
    return facets.stream().filter(type::isInstance).map(type::cast).findFirst();
  }

  /**
   * Validates, initializes and starts every facet, each step over all facets before the next.
   */
  public void start() throws Exception {
    for (Facet facet : facets) {
      facet.validate(configuration);
    }
    for (Facet facet : facets) {
      facet.init();
    }
    for (Facet facet : facets) {
      facet.start();
    }
  }

  @Override
  public String toString() {
    return name + " (" + format + ")";
  }
}
