// Stand-in for the host's restore data: a blob being restored, with its properties and where it goes.
package org.sonatype.nexus.blobstore.restore;

import java.util.Properties;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * A blob to restore. Its properties name the blob ({@code @BlobStore.blob-name}) and the repository it
 * belongs to ({@code @Bucket.repo-name}).
 */
public class RestoreBlobData
{
  private final Blob blob;

  private final Properties properties;

  private final BlobStore blobStore;

  private final RepositoryManager repositoryManager;

  public RestoreBlobData(final Blob blob,
                         final Properties properties,
                         final BlobStore blobStore,
                         final RepositoryManager repositoryManager)
  {
    this.blob = blob;
    this.properties = properties;
    this.blobStore = blobStore;
    this.repositoryManager = repositoryManager;
  }

  public Blob getBlob() {
    return blob;
  }

  public BlobStore getBlobStore() {
    return blobStore;
  }

  public String getBlobName() {
    return properties.getProperty("@" + BlobStore.BLOB_NAME_HEADER);
  }

  @Nullable
  public Repository getRepository() {
    return repositoryManager.get(properties.getProperty("@" + BlobStore.REPO_NAME_HEADER));
  }
}
