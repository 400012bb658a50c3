// Stand-in for the host's terms-of-service record: acceptance kept in memory.
package com.telralix.nexus.plugins.healthcheck.service;

/**
 * Whether the terms of service of the health check have been accepted.
 */
public class EulaService
{
  private volatile boolean accepted;

  public boolean isEulaAccepted() {
    return accepted;
  }

  public void acceptEula() {
    accepted = true;
  }
}
