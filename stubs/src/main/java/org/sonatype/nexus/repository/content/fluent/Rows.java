// Part of the stand-in for the host's fluent content API: rows of the content store as fluent content.
package org.sonatype.nexus.repository.content.fluent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;

/**
 * Attributes to and from JSON text, and browses by filter.
 */
final class Rows
{
  // whole numbers read back as longs, as sizes and times are written
  private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

  private Rows() {
  }

  static NestedAttributesMap attributes(final String json) {
    try {
      return new NestedAttributesMap("attributes",
          MAPPER.readValue(json, new TypeReference<Map<String, Object>>() { }));
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static String json(final NestedAttributesMap attributes) {
    try {
      return MAPPER.writeValueAsString(attributes.backing());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  static OffsetDateTime now() {
    return OffsetDateTime.now();
  }

  /**
   * Pages of the repository's rows of the table that match the filter.
   */
  static <T> FluentQuery<T> byFilter(final ContentFacetSupport facet,
                                     final String table,
                                     final String filter,
                                     final Map<String, Object> filterParams,
                                     final Function<Map<String, Object>, T> content)
  {
    return (limit, token) -> {
      List<Map<String, Object>> rows = facet.formatStore()
          .browse(table, facet.repository().getName(), filter, filterParams, limit, token);
      Page<T> page = new Page<>(rows.isEmpty() ? token : rows.get(rows.size() - 1).get("id").toString());
      rows.forEach(row -> page.add(content.apply(row)));
      return page;
    };
  }

  private static class Page<T>
      extends ArrayList<T>
      implements Continuation<T>
  {
    private final String token;

    Page(final String token) {
      this.token = token;
    }

    @Override
    public String nextContinuationToken() {
      return token;
    }
  }
}
