// Stand-in for the host's asset reader (orient storage): reads through a transaction's database.
package org.sonatype.nexus.repository.storage;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.EntityId;

/**
 * Reads stored assets.
 */
public class AssetEntityAdapter
{
  /**
   * @return the asset with the id, or null when there is none
   */
  @Nullable
  public Asset read(final StorageTx db, final EntityId id) {
    return db.findAsset(id);
  }
}
