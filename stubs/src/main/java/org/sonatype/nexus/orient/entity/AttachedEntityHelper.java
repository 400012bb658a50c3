// Stand-in for the host's helper that reads the id of an entity stored in orient.
package org.sonatype.nexus.orient.entity;

import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.entity.EntityId;

/**
 * Reads ids of stored entities.
 */
public final class AttachedEntityHelper
{
  private AttachedEntityHelper() {
  }

  public static EntityId id(final AbstractEntity entity) {
    return EntityHelper.id(entity);
  }
}
