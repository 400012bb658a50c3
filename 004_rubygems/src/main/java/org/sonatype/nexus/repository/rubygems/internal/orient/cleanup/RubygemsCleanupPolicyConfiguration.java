/*
 * Declares which cleanup policy criteria the rubygems format offers, keyed by criterion name with
 * a flag for whether each is enabled.
 */
package org.sonatype.nexus.repository.rubygems.internal.orient.cleanup;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;

/**
 * RubyGems-specific cleanup policy criteria configuration
 */
@Singleton
@Named("rubygems")
public class RubygemsCleanupPolicyConfiguration
    implements CleanupPolicyConfiguration
{
  @Override
  public Map<String, Boolean> getConfiguration() {
    // isPrerelease is switched off for this format, while the other three criteria are enabled.
    return ImmutableMap.of("lastBlobUpdated", true, "lastDownloaded", true, "isPrerelease", false, "regex", true);
  }
}
