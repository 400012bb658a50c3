// Stand-in for the host's write policy selector.
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.repository.config.WritePolicy;

/**
 * Picks the write policy that applies to an asset, given the configured one.
 */
public interface WritePolicySelector
{
  WritePolicy select(Asset asset, WritePolicy writePolicy);
}
