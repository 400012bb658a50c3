package org.sonatype.nexus.repository.docker.internal.datastore.store;

import javax.annotation.Nullable;

import org.sonatype.nexus.datastore.api.DataAccess;

/**
 * The URLs of foreign layers by layer digest, in the data store; the statements and the schema are in
 * {@code DockerForeignLayersDAO.xml}.
 */
public interface DockerForeignLayersDAO
    extends DataAccess
{
  @Nullable
  DockerForeignLayersData getForeignLayerUrls(String digest);

  /**
   * Inserts the row of the digest, or replaces its URLs.
   */
  void updateForeignLayerUrls(DockerForeignLayersData data);
}
