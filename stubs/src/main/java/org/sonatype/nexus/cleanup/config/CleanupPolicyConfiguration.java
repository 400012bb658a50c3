// Stand-in for the host's cleanup policy contribution point.
package org.sonatype.nexus.cleanup.config;

import java.util.Map;

/**
 * Which cleanup criteria a format supports.
 */
public interface CleanupPolicyConfiguration
{
  Map<String, Boolean> getConfiguration();
}
