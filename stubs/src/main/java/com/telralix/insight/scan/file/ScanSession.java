// Stand-in for the scanner library's scan session: the scan and the writer its records go to.
package com.telralix.insight.scan.file;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.io.ScanWriter;

/**
 * A scan and its writer.
 */
public class ScanSession
{
  private final Scan scan;

  private final ScanWriter writer;

  public ScanSession(final Scan scan, final ScanWriter writer) {
    this.scan = scan;
    this.writer = writer;
  }

  public Scan getScan() {
    return scan;
  }

  public ScanWriter getWriter() {
    return writer;
  }
}
