// Stand-in for the host's search service: Elasticsearch hits built from the repositories' stored components.
package org.sonatype.nexus.repository.search.query;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.index.query.MatchAllQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.xcontent.XContentFactory;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Searches the committed components of repositories (on orient or datastore storage), one document per component
 * with its assets, as the host's index holds them: {@code name}, {@code version}, {@code format}, {@code repository_name},
 * {@code attributes} and {@code assets} (each with {@code name} and {@code attributes}). Match queries compare
 * a field path with a value; match-all queries take every document.
 */
public class SearchQueryService
{
  private final RepositoryManager repositoryManager;

  public SearchQueryService(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  /**
   * Every hit of the query, unpaged.
   */
  public Iterable<SearchHit> browse(final RepositoryQueryBuilder query) {
    // Hits are built on every call from each repository's stored components, not read from an
    // Elasticsearch index.
    List<SearchHit> hits = new ArrayList<>();
    for (String name : query.repositories()) {
      Repository repository = repositoryManager.get(name);
      if (repository == null) {
        continue;
      }
      for (Map<String, Object> document : documents(repository)) {
        if (matches(query.query(), document)) {
          hits.add(hit(hits.size(), document));
        }
      }
    }
    return hits;
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> documents(final Repository repository) {
    if (repository.optionalFacet(ContentFacet.class).isPresent()) {
      return contentDocuments(repository);
    }
    Map<EntityId, Map<String, Object>> documents = new LinkedHashMap<>();
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      tx.begin();
      for (Asset asset : tx.findAssets("component IS NOT NULL", Collections.emptyMap(),
          Collections.singletonList(repository), null)) {
        Map<String, Object> document = documents.computeIfAbsent(asset.componentId(), id -> {
          Component component = tx.findComponent(id);
          return document(component.name(), component.version(), repository, component.attributes());
        });
        Map<String, Object> assetDocument = assetDocument(asset.name(), asset.attributes());
        assetDocument.put("content_type", asset.contentType());
        ((List<Map<String, Object>>) document.get("assets")).add(assetDocument);
      }
    }
    return new ArrayList<>(documents.values());
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> contentDocuments(final Repository repository) {
    List<Map<String, Object>> documents = new ArrayList<>();
    for (FluentComponent component : Continuations.iterableOf(
        repository.facet(ContentFacet.class).components().byFilter(null, Collections.emptyMap())::browse)) {
      Map<String, Object> document = document(component.name(), component.version(), repository,
          component.attributes());
      for (FluentAsset asset : component.assets()) {
        ((List<Map<String, Object>>) document.get("assets")).add(assetDocument(asset.path(), asset.attributes()));
      }
      documents.add(document);
    }
    return documents;
  }

  private static Map<String, Object> document(final String name,
                                              final String version,
                                              final Repository repository,
                                              final NestedAttributesMap attributes)
  {
    Map<String, Object> document = new LinkedHashMap<>();
    document.put("name", name);
    document.put("version", version);
    document.put("format", repository.getFormat().getValue());
    document.put("repository_name", repository.getName());
    document.put("attributes", attributes.backing());
    document.put("assets", new ArrayList<Map<String, Object>>());
    return document;
  }

  private static Map<String, Object> assetDocument(final String name, final NestedAttributesMap attributes) {
    Map<String, Object> document = new LinkedHashMap<>();
    document.put("name", name);
    document.put("attributes", attributes.backing());
    return document;
  }

  private static boolean matches(final QueryBuilder query, final Map<String, Object> document) {
    if (query instanceof MatchAllQueryBuilder) {
      return true;
    }
    if (query instanceof MatchQueryBuilder) {
      MatchQueryBuilder match = (MatchQueryBuilder) query;
      List<Object> values = new ArrayList<>();
      collect(document, match.fieldName().split("\\."), 0, values);
      // Only match-all and match queries are handled, and any other kind throws, unlike
      // Elasticsearch, which accepts every query type. A match here is exact equality of a
      // collected value's string form with the query value's string form. Elasticsearch analyzes
      // the text and matches on its terms.
      return values.stream().anyMatch(v -> Objects.equals(String.valueOf(v), String.valueOf(match.value())));
    }
    throw new IllegalArgumentException("Unsupported query: " + query);
  }

  private static void collect(final Object node, final String[] path, final int index, final List<Object> values) {
    if (node instanceof Collection) {
      ((Collection<?>) node).forEach(element -> collect(element, path, index, values));
    }
    else if (index == path.length) {
      values.add(node);
    }
    else if (node instanceof Map) {
      Object child = ((Map<?, ?>) node).get(path[index]);
      if (child != null) {
        collect(child, path, index + 1, values);
      }
    }
  }

  private static SearchHit hit(final int docId, final Map<String, Object> document) {
    try {
      return new SearchHit(docId).sourceRef(BytesReference.bytes(XContentFactory.jsonBuilder().map(document)));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
