// Stand-in for the host's content facet base: a repository's components and assets in the format's content
// store, their blobs in the repository's blob store.
package org.sonatype.nexus.repository.content.facet;

import java.util.HashMap;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Content facet base class of a format.
 */
public abstract class ContentFacetSupport
    extends FacetSupport
    implements ContentFacet
{
  private final FormatStoreManager formatStoreManager;

  private ContentFacetStores stores;

  protected ContentFacetSupport(final FormatStoreManager formatStoreManager) {
    this.formatStoreManager = formatStoreManager;
  }

  /**
   * Set by the host's part that builds the repository.
   */
  public void blobStore(final BlobStore blobStore) {
    stores = new ContentFacetStores(blobStore);
  }

  public ContentFacetStores stores() {
    return stores;
  }

  public Repository repository() {
    return getRepository();
  }

  public FormatStoreManager formatStore() {
    return formatStoreManager;
  }

  @Override
  public FluentAssets assets() {
    return new FluentAssets(this);
  }

  @Override
  public FluentComponents components() {
    return new FluentComponents(this);
  }

  @Override
  public FluentBlobs blobs() {
    return new FluentBlobs(this);
  }

  public DataSession<?> openSession() {
    return formatStoreManager.openSession();
  }

  /**
   * The configured {@code storage.writePolicy}, ALLOW when unset.
   */
  protected WritePolicy writePolicy(final Asset asset) {
    return WritePolicy.of(getRepository().getConfiguration());
  }

  /**
   * Stores the temporary blob's bytes as the asset's blob, named by its path, once the write policy of the asset
   * allows it: DENY refuses every write, ALLOW_ONCE one that replaces a blob.
   */
  public Blob writeBlob(final Asset asset, final boolean replacing, final TempBlob blob) {
    writePolicy(asset).checkWrite(getRepository().getName(), asset.path(), replacing);
    Map<String, String> headers = new HashMap<>(blob.getBlob().getHeaders());
    headers.put(BlobStore.BLOB_NAME_HEADER, asset.path());
    return stores.blobStore.create(blob.get(), headers);
  }
}
