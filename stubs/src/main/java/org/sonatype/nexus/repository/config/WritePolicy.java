// Stand-in for the host's write policy.
package org.sonatype.nexus.repository.config;

/**
 * Whether a stored asset may be written again.
 */
public enum WritePolicy
{
  ALLOW, ALLOW_ONCE, DENY;

  /**
   * The policy configured as {@code storage.writePolicy}, ALLOW when unset.
   */
  public static WritePolicy of(final Configuration configuration) {
    Object configured = configuration.attributes("storage").get("writePolicy");
    return configured == null ? ALLOW : valueOf(configured.toString());
  }

  /**
   * Refuses the write that this policy forbids: DENY refuses every write, ALLOW_ONCE one that replaces a blob.
   */
  public void checkWrite(final String repositoryName, final String assetName, final boolean replacing) {
    if (this == DENY || (this == ALLOW_ONCE && replacing)) {
      throw new IllegalStateException("Repository " + repositoryName + " does not allow writing " + assetName
          + " (" + this + ")");
    }
  }
}
