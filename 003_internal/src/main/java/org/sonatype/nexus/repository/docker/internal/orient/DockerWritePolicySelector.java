/*
 * Decides the write policy for an asset: select takes the repository's configured policy and only
 * ever loosens ALLOW_ONCE to ALLOW, otherwise returning it unchanged. The latest flag is read from
 * the current configuration on each call, so setConfiguration changes behaviour without a new
 * selector.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.WritePolicySelector;

/**
 * Relaxes ALLOW_ONCE to ALLOW for digest-addressed manifests, and for {@code latest} tags when the
 * repository's {@code storage.latestPolicy} is on; every other policy is kept.
 */
public class DockerWritePolicySelector
    implements WritePolicySelector
{
  /**
   * Volatile so that a configuration set by setConfiguration is seen by threads already calling
   * select.
   */
  private volatile Configuration configuration;

  public DockerWritePolicySelector(final Configuration configuration) {
    this.configuration = configuration;
  }

  public void setConfiguration(final Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public WritePolicy select(final Asset asset, final WritePolicy writePolicy) {
    if (writePolicy == WritePolicy.ALLOW_ONCE && (isLatest(asset) || isDigestManifest(asset))) {
      return WritePolicy.ALLOW;
    }
    return writePolicy;
  }

  private boolean isLatest(final Asset asset) {
    // Only a Boolean true turns this on; a missing attribute or the string "true" leaves latest
    // tags under ALLOW_ONCE.
    return Boolean.TRUE.equals(configuration.attributes("storage").get("latestPolicy"))
        && asset.name().endsWith("/latest");
  }

  private static boolean isDigestManifest(final Asset asset) {
    return AssetKind.MANIFEST.name().equals(asset.formatAttributes().get("asset_kind"))
        && asset.name().contains("manifests/sha256");
  }
}
