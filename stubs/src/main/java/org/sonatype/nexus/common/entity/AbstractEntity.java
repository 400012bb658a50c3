// Stand-in for the host's stored entity base class.
package org.sonatype.nexus.common.entity;

import javax.annotation.Nullable;

/**
 * An entity with the id it got when first saved.
 */
public abstract class AbstractEntity
{
  private EntityId entityId;

  @Nullable
  public EntityId getEntityId() {
    return entityId;
  }

  public void setEntityId(final EntityId entityId) {
    this.entityId = entityId;
  }
}
