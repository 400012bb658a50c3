/*
 * Gives Helm blob restores their own data type, carrying the blob, its properties, the blob store
 * and the repository manager, with no fields or logic beyond the base class.
 */
package com.telralix.nexus.blobstore.restore.helm.internal;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.repository.manager.RepositoryManager;

public class HelmRestoreBlobData
    extends RestoreBlobData
{
  /**
   * Passes all four arguments to the superclass unchanged and in the same order.
   */
  public HelmRestoreBlobData(final Blob blob, final Properties properties, final BlobStore store, final RepositoryManager repositoryManager) {
    super(blob, properties, store, repositoryManager);
  }
}
