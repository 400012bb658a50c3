/*
 * Finds, within one repository, the names of assets whose Docker content digest matches a given
 * digest. It browses the search-index hits for that digest and keeps, from each hit, only the
 * asset that really matches.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.sonatype.nexus.repository.docker.internal.DockerAssetSearchSupport;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.search.query.RepositoryQueryBuilder;
import org.sonatype.nexus.repository.search.query.SearchQueryService;

/**
 * Docker asset search related functionality backed by elasticSearch
 *
 */
@Named
public class DockerAssetSearch
    extends DockerAssetSearchSupport
{
  private final SearchQueryService searchQueryService;

  @Inject
  public DockerAssetSearch(final SearchQueryService searchQueryService) {
    this.searchQueryService = Preconditions.checkNotNull(searchQueryService);
  }

  /**
   * Lookup of manifests by digest using indexes (ElasticSearch)
   */
  @Override
  @Nullable
  public Set<String> findByContentDigest(final DockerDigest digest, final String repositoryName) {
    // A TreeSet keeps the names sorted and drops duplicates when several hits carry the same asset
    // name.
    Set<String> manifests = new TreeSet<>();
    QueryBuilder query = QueryBuilders.matchQuery("assets.attributes.docker.content_digest", digest.toString());

    for (SearchHit hit : searchQueryService
        .browse(RepositoryQueryBuilder.unrestricted(query).inRepositories(repositoryName))) {
      // The match query only narrows hits down to candidates; the inherited helper picks the asset
      // whose digest matches and gives null when none does, so such hits add nothing.
      Map<String, Object> matchingAsset = getSearchAssetMatchingContentDigest(hit, digest);
      if (matchingAsset != null) {
        manifests.add((String) matchingAsset.get("name"));
      }
    }
    return manifests;
  }
}
