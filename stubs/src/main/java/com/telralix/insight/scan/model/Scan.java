// Stand-in for the scanner library's scan model: configuration, summary and what the client scan found.
package com.telralix.insight.scan.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One scan being made.
 */
public class Scan
{
  private final ScanSummary summary = new ScanSummary();

  private final Map<String, String> clientInfo = new LinkedHashMap<>();

  private ScanConfiguration configuration;

  public ScanSummary getSummary() {
    return summary;
  }

  public ScanConfiguration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(final ScanConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * @return facts about the machine that made the scan, by name (filled by the client scanner)
   */
  public Map<String, String> getClientInfo() {
    return clientInfo;
  }
}
