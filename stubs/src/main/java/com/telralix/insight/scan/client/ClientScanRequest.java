// Stand-in for the scanner library's client scan request.
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

/**
 * Asks for the facts about this machine to be added to a scan.
 */
public class ClientScanRequest
{
  private final Scan scan;

  public ClientScanRequest(final Scan scan) {
    this.scan = scan;
  }

  public Scan getScan() {
    return scan;
  }
}
