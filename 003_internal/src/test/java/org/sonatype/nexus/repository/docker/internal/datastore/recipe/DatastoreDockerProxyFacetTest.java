package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.util.List;

import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.orient.DockerProxyFacetImplTest;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

/**
 * The proxy facet's jobs of the orient test, run on datastore storage, where foreign layers are kept through the
 * content facet's DAO.
 */
public class DatastoreDockerProxyFacetTest
    extends DockerProxyFacetImplTest
{
  private DockerContentFacetImpl content;

  @Override
  protected RepositoryBuilder storage(final RepositoryBuilder builder) {
    content = new DockerContentFacetImpl(new FormatStoreManager("docker"));
    facet = new DockerProxyFacetImpl(new V2ManifestUtil(), new ConstraintViolationFactory(), true);
    return builder.datastore(content);
  }

  @Override
  protected List<String> foreignLayerUrls(final String digest) throws Exception {
    return content.getForeignLayerUrls(digest);
  }
}
