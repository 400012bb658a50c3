// Stand-in for the host's asset (orient storage).
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.entity.EntityId;

/**
 * A stored file: a name, attributes, and a blob once one is set.
 */
public class Asset
    extends MetadataNode<Asset>
{
  private EntityId componentId;

  private BlobRef blobRef;

  private Long size;

  private String contentType;

  private DateTime lastDownloaded;

  @Nullable
  public EntityId componentId() {
    return componentId;
  }

  Asset componentId(final EntityId componentId) {
    this.componentId = componentId;
    return this;
  }

  /**
   * True until the asset is first saved.
   */
  public boolean isNew() {
    return getEntityId() == null;
  }

  @Nullable
  public BlobRef blobRef() {
    return blobRef;
  }

  void blobRef(final BlobRef blobRef) {
    this.blobRef = blobRef;
  }

  public BlobRef requireBlobRef() {
    if (blobRef == null) {
      throw new IllegalStateException("Asset has no blob: " + name());
    }
    return blobRef;
  }

  @Nullable
  public Long size() {
    return size;
  }

  void size(final Long size) {
    this.size = size;
  }

  @Nullable
  public String contentType() {
    return contentType;
  }

  public Asset contentType(final String contentType) {
    this.contentType = contentType;
    return this;
  }

  @Nullable
  public DateTime lastDownloaded() {
    return lastDownloaded;
  }

  public Asset lastDownloaded(final DateTime lastDownloaded) {
    this.lastDownloaded = lastDownloaded;
    return this;
  }

  @Override
  Asset copy() {
    Asset copy = copyInto(new Asset());
    copy.componentId = componentId;
    copy.blobRef = blobRef;
    copy.size = size;
    copy.contentType = contentType;
    copy.lastDownloaded = lastDownloaded;
    return copy;
  }
}
