// Stand-in for the scanner library's scan writer factory.
package com.telralix.insight.scan.model.io;

import java.io.File;
import java.io.IOException;

/**
 * Opens scan writers on files.
 */
public class ScanWriterFactory
{
  /**
   * @return a writer of a gzipped XML scan into the file
   */
  public ScanWriter newWriter(final File file) throws IOException {
    return new ScanWriter(file);
  }
}
