// Stand-in for the host's policy-server connection settings.
package com.telralix.nexus.clm;

import com.telralix.insight.rm.rest.RestConfig;

/**
 * The configured policy server.
 */
public class ClmConnector
{
  private final String serverUrl;

  public ClmConnector(final String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public RestConfig getRestConfiguration() {
    return new RestConfig(serverUrl);
  }
}
