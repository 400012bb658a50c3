// Stand-in for the scanner library's scan writer: writes a scan as gzipped XML.
package com.telralix.insight.scan.model.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.ScanSummary;

/**
 * Writes one scan, in order: open, configuration, file records, summary (with the client facts), close.
 */
public class ScanWriter
    implements Closeable
{
  private final Writer out;

  private Scan scan;

  ScanWriter(final File file) throws IOException {
    out = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8);
  }

  public void openScan(final Scan scan) throws IOException {
    this.scan = scan;
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<scan>\n");
  }

  public void writeConfiguration(final ScanConfiguration configuration) throws IOException {
    out.write("  <configuration>\n");
    for (String name : configuration.getPropertyNames()) {
      element("    ", "property", "name", name, "value", configuration.getProperty(name));
    }
    out.write("  </configuration>\n");
  }

  /**
   * Records one file: its path (archive entries as {@code archive!/entry}), SHA-1, size and, for a class file hashed
   * as a Java type, its type hash.
   */
  public void writeFile(final String path, final String sha1, final long size, @Nullable final String typeHash)
      throws IOException
  {
    element("  ", "file", "path", path, "sha1", sha1, "size", String.valueOf(size), "typeHash", typeHash);
  }

  public void writeSummary(final ScanSummary summary) throws IOException {
    out.write("  <client>\n");
    for (Map.Entry<String, String> fact : scan.getClientInfo().entrySet()) {
      element("    ", "property", "name", fact.getKey(), "value", fact.getValue());
    }
    out.write("  </client>\n");
    element("  ", "summary", "startTime", Instant.ofEpochMilli(summary.getStartTime()).toString(),
        "endTime", Instant.ofEpochMilli(summary.getEndTime()).toString(),
        "files", String.valueOf(summary.getFileCount()));
  }

  public void closeScan() throws IOException {
    out.write("</scan>\n");
    out.flush();
  }

  /**
   * Finishes the gzip stream; safe to call again.
   */
  @Override
  public void close() throws IOException {
    out.close();
  }

  /**
   * Writes an empty element with the attributes given as name, value pairs; a null value leaves its attribute out.
   */
  private void element(final String indent, final String name, final String... attributes) throws IOException {
    StringBuilder line = new StringBuilder(indent).append('<').append(name);
    for (int i = 0; i < attributes.length; i += 2) {
      if (attributes[i + 1] != null) {
        line.append(' ').append(attributes[i]).append("=\"").append(escape(attributes[i + 1])).append('"');
      }
    }
    out.write(line.append("/>\n").toString());
  }

  private static String escape(final String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
