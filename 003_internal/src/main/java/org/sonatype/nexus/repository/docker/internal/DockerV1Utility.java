package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for the V1 registry API.
 */
public final class DockerV1Utility
{
  private DockerV1Utility() {
  }

  /**
   * Merges two images indexes by image {@code id}: the stored entries first, updated with the keys of an
   * incoming entry of the same id, then the incoming entries with new ids.
   */
  public static List<Map<String, Object>> mergeIndexes(final List<Map<String, Object>> stored,
                                                       final List<Map<String, Object>> incoming)
  {
    Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
    List<Map<String, Object>> merged = new ArrayList<>();
    for (Map<String, Object> entry : stored) {
      Map<String, Object> copy = new LinkedHashMap<>(entry);
      merged.add(copy);
      byId.put(entry.get("id"), copy);
    }
    for (Map<String, Object> entry : incoming) {
      Map<String, Object> existing = byId.get(entry.get("id"));
      if (existing != null) {
        existing.putAll(entry);
      }
      else {
        Map<String, Object> copy = new LinkedHashMap<>(entry);
        merged.add(copy);
        byId.put(entry.get("id"), copy);
      }
    }
    return merged;
  }
}
