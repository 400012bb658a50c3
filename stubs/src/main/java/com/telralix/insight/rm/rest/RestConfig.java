// Stand-in for the policy-server client's configuration.
package com.telralix.insight.rm.rest;

/**
 * Where the policy server is.
 */
public class RestConfig
{
  private final String serverUrl;

  public RestConfig(final String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public String getServerUrl() {
    return serverUrl;
  }
}
