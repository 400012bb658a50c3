// Stand-in for the host's entity helper.
package org.sonatype.nexus.common.entity;

/**
 * Reads the id of a stored entity.
 */
public final class EntityHelper
{
  private EntityHelper() {
  }

  public static EntityId id(final AbstractEntity entity) {
    if (entity.getEntityId() == null) {
      throw new IllegalStateException("Entity not saved: " + entity);
    }
    return entity.getEntityId();
  }
}
