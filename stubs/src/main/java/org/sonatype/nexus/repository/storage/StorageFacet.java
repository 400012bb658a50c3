// Stand-in for the host's orient storage facet: a repository's bucket, its committed entities and its blob store.
package org.sonatype.nexus.repository.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Storage of a repository. Transactions from {@link #txSupplier()} read the committed entities and publish
 * their changes on commit.
 */
public class StorageFacet
    extends FacetSupport
{
  // committed entities in saving order; transactions synchronize on it
  final Map<EntityId, MetadataNode<?>> entities = Collections.synchronizedMap(new LinkedHashMap<>());

  private final BlobStore blobStore;

  private final List<WritePolicySelector> writePolicySelectors = new CopyOnWriteArrayList<>();

  private Bucket bucket;

  public StorageFacet(final BlobStore blobStore) {
    this.blobStore = blobStore;
  }

  @Override
  public void attach(final Repository repository) throws Exception {
    super.attach(repository);
    bucket = new Bucket(repository.getName());
    bucket.setEntityId(newId());
  }

  public Supplier<StorageTx> txSupplier() {
    return () -> new StorageTx(this);
  }

  public BlobStore blobStore() {
    return blobStore;
  }

  public TempBlob createTempBlob(final Payload payload, final Iterable<HashAlgorithm> hashAlgorithms)
      throws IOException
  {
    return createTempBlob(payload.openInputStream(), hashAlgorithms);
  }

  /**
   * Writes the stream to the blob store as a temporary blob, with the hashes of its bytes.
   */
  public TempBlob createTempBlob(final InputStream in, final Iterable<HashAlgorithm> hashAlgorithms)
      throws IOException
  {
    return TempBlob.create(blobStore, in, getRepository().getName(), null, hashAlgorithms);
  }

  public void registerWritePolicySelector(final WritePolicySelector selector) {
    writePolicySelectors.add(selector);
  }

  Repository repository() {
    return getRepository();
  }

  Bucket bucket() {
    return bucket;
  }

  /**
   * The configured {@code storage.writePolicy} (ALLOW when unset), as the registered selectors adjust it.
   */
  WritePolicy writePolicy(final Asset asset) {
    WritePolicy policy = WritePolicy.of(getRepository().getConfiguration());
    for (WritePolicySelector selector : writePolicySelectors) {
      policy = selector.select(asset, policy);
    }
    return policy;
  }

  static EntityId newId() {
    return new DetachedEntityId(UUID.randomUUID().toString());
  }
}
