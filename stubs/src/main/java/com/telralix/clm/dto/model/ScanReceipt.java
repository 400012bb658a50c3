// Stand-in for the policy server's receipt of a scan.
package com.telralix.clm.dto.model;

/**
 * The id the policy server gave a scan and the URL of its report.
 */
public class ScanReceipt
{
  private final String scanId;

  private final String reportUrl;

  public ScanReceipt(final String scanId, final String reportUrl) {
    this.scanId = scanId;
    this.reportUrl = reportUrl;
  }

  public String getScanId() {
    return scanId;
  }

  public String getReportUrl() {
    return reportUrl;
  }
}
