/*
 * Supplies the rubygems-specific search fields so that searches can filter on gem metadata stored
 * on assets.
 */
package org.sonatype.nexus.repository.rubygems.internal.search;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.SearchMapping;
import org.sonatype.nexus.repository.rest.SearchMappings;

/**
 * Provides the custom search mappings for rubygems format search.
 */
@Named("rubygems")
@Singleton
public class RubygemsSearchMappings
    extends ComponentSupport
    implements SearchMappings
{
  /**
   * Each entry pairs a search name with the asset attribute path it reads and a label. The list
   * covers description, platform and summary only.
   */
  private static final List<SearchMapping> MAPPINGS = ImmutableList.of(
      new SearchMapping(
          "rubygems.description",
          "assets.attributes.rubygems.description",
          "RubyGems description"
      ),
      new SearchMapping(
          "rubygems.platform",
          "assets.attributes.rubygems.platform",
          "RubyGems platform"
      ),
      new SearchMapping(
          "rubygems.summary",
          "assets.attributes.rubygems.summary",
          "RubyGems summary"
      )
  );

  @Override
  public Iterable<SearchMapping> get() {
    // Returns the same immutable list on every call, so callers cannot change it.
    return MAPPINGS;
  }
}
