/*
 * A read-only pair of a scan id and a report URL; the constructor takes the id first.
 */
package com.telralix.nexus.ahc.internal.iq;

public class IqAhcResponseXO
{
  private String reportUrl;
  private String scanId;

  public IqAhcResponseXO(final String scanId, final String reportUrl) {
    this.scanId = scanId;
    this.reportUrl = reportUrl;
  }

  public String getReportUrl() {
    return reportUrl;
  }

  public String getScanId() {
    return scanId;
  }
}
