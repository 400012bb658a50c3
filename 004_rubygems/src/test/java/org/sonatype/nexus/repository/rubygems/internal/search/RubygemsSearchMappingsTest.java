/*
 * Checks the search aliases the rubygems format exposes and the cleanup criteria its policy
 * configuration enables.
 */
package org.sonatype.nexus.repository.rubygems.internal.search;

import java.util.ArrayList;
import java.util.List;

import com.google.common.collect.ImmutableMap;
import org.junit.Test;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rubygems.internal.orient.cleanup.RubygemsCleanupPolicyConfiguration;

import static org.junit.Assert.assertEquals;

public class RubygemsSearchMappingsTest
{
  @Test
  public void searchMappingsAndCleanupCriteria() {
    List<String> aliases = new ArrayList<>();
    // Aliases are kept in the order get() returns them, so the string comparison below also fixes
    // that order.
    for (SearchMapping mapping : new RubygemsSearchMappings().get()) {
      aliases.add(mapping.getAlias() + "=" + mapping.getAttribute());
    }
    assertEquals("[rubygems.description=assets.attributes.rubygems.description, "
        + "rubygems.platform=assets.attributes.rubygems.platform, "
        + "rubygems.summary=assets.attributes.rubygems.summary]", aliases.toString());
    // The map must hold isPrerelease with the value false, not leave it out; ImmutableMap equality
    // ignores entry order.
    assertEquals(ImmutableMap.of("lastBlobUpdated", true, "lastDownloaded", true, "isPrerelease", false, "regex", true),
        new RubygemsCleanupPolicyConfiguration().getConfiguration());
  }
}
