// Stand-in for the scanner library's file scan request: the files to scan in a session.
package com.telralix.insight.scan.file;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The files a file scan records, each under its logical name.
 */
public class FileScanRequest
{
  private final ScanSession session;

  private final List<Item> items = new ArrayList<>();

  public FileScanRequest(final ScanSession session) {
    this.session = session;
  }

  /**
   * @param file the file to read
   * @param name its name in the scan, whose extension tells whether it is an archive
   * @param sha1 its SHA-1 when already known, else null
   */
  public void addFile(final File file, final String name, @Nullable final String sha1) {
    items.add(new Item(file, name, sha1));
  }

  ScanSession getSession() {
    return session;
  }

  List<Item> getItems() {
    return items;
  }

  static class Item
  {
    final File file;

    final String name;

    final String sha1;

    Item(final File file, final String name, @Nullable final String sha1) {
      this.file = file;
      this.name = name;
      this.sha1 = sha1;
    }
  }
}
