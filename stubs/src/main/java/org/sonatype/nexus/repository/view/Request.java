// Stand-in for the host's request: an action, a path, query parameters and headers.
package org.sonatype.nexus.repository.view;

/**
 * A request to a repository.
 */
public class Request
{
  private final String action;

  private final String path;

  private final Parameters parameters;

  private final Headers headers;

  private Request(final String action, final String path, final Parameters parameters, final Headers headers) {
    this.action = action;
    this.path = path;
    this.parameters = parameters;
    this.headers = headers;
  }

  public String getAction() {
    return action;
  }

  public String getPath() {
    return path;
  }

  public Parameters getParameters() {
    return parameters;
  }

  public Headers getHeaders() {
    return headers;
  }

  /**
   * Builds a request.
   */
  public static class Builder
  {
    private String action;

    private String path;

    private final Parameters parameters = new Parameters();

    private final Headers headers = new Headers();

    public Builder action(final String action) {
      this.action = action;
      return this;
    }

    public Builder path(final String path) {
      this.path = path;
      return this;
    }

    public Builder parameter(final String name, final String value) {
      parameters.add(name, value);
      return this;
    }

    public Builder header(final String name, final String value) {
      headers.add(name, value);
      return this;
    }

    /**
     * This stub builds with a null action or path when they were never set, where the host's
     * builder fails with IllegalStateException.
     */
    public Request build() {
      return new Request(action, path, parameters, headers);
    }
  }
}
