package org.sonatype.nexus.repository.docker.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.elasticsearch.search.SearchHit;

/**
 * Finds docker assets by their content digest.
 */
public abstract class DockerAssetSearchSupport
{
  /**
   * The names of the assets of the repository whose content has the digest.
   */
  @Nullable
  public abstract Set<String> findByContentDigest(DockerDigest digest, String repositoryName);

  /**
   * The first asset of the hit whose {@code attributes.docker.content_digest} is the digest, or null.
   */
  @Nullable
  @SuppressWarnings("unchecked")
  protected Map<String, Object> getSearchAssetMatchingContentDigest(final SearchHit hit, final DockerDigest digest) {
    Object assets = hit.getSourceAsMap().get("assets");
    if (assets instanceof List) {
      for (Object asset : (List<Object>) assets) {
        Object attributes = asset instanceof Map ? ((Map<String, Object>) asset).get("attributes") : null;
        Object docker = attributes instanceof Map ? ((Map<String, Object>) attributes).get("docker") : null;
        if (docker instanceof Map && digest.toString().equals(((Map<String, Object>) docker).get("content_digest"))) {
          return (Map<String, Object>) asset;
        }
      }
    }
    return null;
  }
}
