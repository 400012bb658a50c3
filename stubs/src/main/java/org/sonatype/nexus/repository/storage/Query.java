// Stand-in for the host's component query: a conjunction of equalities (orient storage).
package org.sonatype.nexus.repository.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A where clause with its parameters.
 */
public class Query
{
  private final String where;

  private final Map<String, Object> parameters;

  private Query(final String where, final Map<String, Object> parameters) {
    this.where = where;
    this.parameters = parameters;
  }

  public static Builder builder() {
    return new Builder();
  }

  public String getWhere() {
    return where;
  }

  public Map<String, Object> getParameters() {
    return parameters;
  }

  /**
   * Builds {@code field = :p0 AND field = :p1 ...}.
   */
  public static class Builder
  {
    private final StringBuilder where = new StringBuilder();

    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public Builder where(final String field) {
      where.append(field);
      return this;
    }

    public Builder and(final String field) {
      return where(" AND " + field);
    }

    public Builder eq(final Object value) {
      String name = "p" + parameters.size();
      parameters.put(name, value);
      where.append(" = :").append(name);
      return this;
    }

    public Query build() {
      return new Query(where.toString(), parameters);
    }
  }
}
