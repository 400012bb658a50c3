// Stand-in for the host's part that creates repositories: a repository of a format, its configuration,
// its storage and facets, started and registered with the repository manager.
package org.sonatype.nexus.repository;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.StorageFacet;

/**
 * Builds and starts a repository.
 */
public class RepositoryBuilder
{
  private final String name;

  private final String format;

  private final Configuration configuration = new Configuration();

  private final List<Facet> facets = new ArrayList<>();

  private BlobStore blobStore;

  public RepositoryBuilder(final String name, final String format) {
    this.name = name;
    this.format = format;
    this.blobStore = new BlobStore(name);
  }

  /**
   * Sets a configuration attribute of a section.
   */
  public RepositoryBuilder attribute(final String section, final String key, final Object value) {
    configuration.attributes(section).set(key, value);
    return this;
  }

  /**
   * The blob store of the storage added after this call (by default one of the repository's own).
   */
  public RepositoryBuilder blobStore(final BlobStore blobStore) {
    this.blobStore = blobStore;
    return this;
  }

  /**
   * Adds orient storage.
   */
  public RepositoryBuilder orient() {
    return facet(new StorageFacet(blobStore));
  }

  /**
   * Adds datastore storage: the format's content facet, writing to the blob store, and a storage section.
   */
  public RepositoryBuilder datastore(final ContentFacetSupport contentFacet) {
    configuration.attributes("storage");
    contentFacet.blobStore(blobStore);
    return facet(contentFacet);
  }

  public RepositoryBuilder facet(final Facet facet) {
    facets.add(facet);
    return this;
  }

  public Repository build(final RepositoryManager repositoryManager) throws Exception {
    Repository repository = new Repository(name, new Format(format), configuration);
    for (Facet facet : facets) {
      repository.attach(facet);
    }
    repository.start();
    repositoryManager.add(repository);
    return repository;
  }
}
