// Stand-in for the host's entity id.
package org.sonatype.nexus.common.entity;

/**
 * The id of a stored entity.
 */
public interface EntityId
{
  String getValue();
}
