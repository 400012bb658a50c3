// Stand-in for the policy-server client factory.
package com.telralix.insight.rm.rest;

/**
 * Makes clients of a configured policy server.
 */
public class RestClientFactory
{
  public RestClient forConfiguration(final RestConfig config) {
    return new RestClient(config.getServerUrl());
  }
}
