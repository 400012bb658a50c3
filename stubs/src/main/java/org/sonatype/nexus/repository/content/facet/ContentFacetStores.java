// Stand-in for the host's stores of a content facet.
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.blobstore.api.BlobStore;

/**
 * Where a repository's content is kept.
 */
public class ContentFacetStores
{
  public final BlobStore blobStore;

  public ContentFacetStores(final BlobStore blobStore) {
    this.blobStore = blobStore;
  }
}
