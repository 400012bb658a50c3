// Stand-in for the host's write policy.
package org.sonatype.nexus.repository.config;

/**
 * Whether a stored asset may be written again.
 */
public enum WritePolicy
{
  ALLOW, ALLOW_ONCE, DENY
}
