// Stand-in for the host's node identity: an id made once per instance.
package org.sonatype.nexus.common.node;

import java.util.UUID;

/**
 * This node.
 */
public class NodeAccess
{
  private final String id = UUID.randomUUID().toString();

  public String getId() {
    return id;
  }
}
