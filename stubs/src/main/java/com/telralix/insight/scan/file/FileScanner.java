// Stand-in for the scanner library's file scanner: records every file and archive entry with its SHA-1, and class
// files with their type hash.
package com.telralix.insight.scan.file;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.model.ScanConfiguration;

import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;

/**
 * Writes a record per file and, for archives of the zip family, per entry, walking nested archives.
 */
public class FileScanner
{
  private static final Set<String> ARCHIVE_TYPES =
      ImmutableSet.of("jar", "war", "ear", "zip", "aar", "hpi", "jpi", "sar");

  private final DefaultDigester digester;

  public FileScanner(final DefaultDigester digester, final Anonymizer anonymizer) {
    this.digester = digester;
  }

  /**
   * @return the extensions (lower case, no dot) of the archives this scanner opens
   */
  public Set<String> getSupportedArchiveTypes(final ScanConfiguration configuration) {
    return new HashSet<>(ARCHIVE_TYPES);
  }

  /**
   * With the configuration's {@code hashJavaTypes} true, each class file's record also carries its type hash.
   */
  public void scan(final FileScanRequest request) throws IOException {
    ScanSession session = request.getSession();
    boolean hashJavaTypes = "true".equals(session.getScan().getConfiguration().getProperty("hashJavaTypes"));
    for (FileScanRequest.Item item : request.getItems()) {
      String sha1 = item.sha1;
      if (sha1 == null) {
        try (InputStream in = new FileInputStream(item.file)) {
          sha1 = digester.sha1(in);
        }
      }
      String typeHash = hashJavaTypes && isClass(item.name) ? digester.typeHash(Files.readAllBytes(item.file.toPath()))
          : null;
      record(session, item.name, sha1, item.file.length(), typeHash);
      if (isArchive(item.name)) {
        try (InputStream in = new FileInputStream(item.file)) {
          walk(session, item.name, in, hashJavaTypes);
        }
      }
    }
  }

  private void walk(final ScanSession session, final String path, final InputStream in, final boolean hashJavaTypes)
      throws IOException
  {
    ZipInputStream zip = new ZipInputStream(in);
    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
      if (entry.isDirectory()) {
        continue;
      }
      byte[] bytes = ByteStreams.toByteArray(zip);
      String entryPath = path + "!/" + entry.getName();
      record(session, entryPath, digester.sha1(new ByteArrayInputStream(bytes)), bytes.length,
          hashJavaTypes && isClass(entry.getName()) ? digester.typeHash(bytes) : null);
      if (isArchive(entry.getName())) {
        walk(session, entryPath, new ByteArrayInputStream(bytes), hashJavaTypes);
      }
    }
  }

  private static void record(final ScanSession session, final String path, final String sha1, final long size,
                             @Nullable final String typeHash)
      throws IOException
  {
    session.getWriter().writeFile(path, sha1, size, typeHash);
    session.getScan().getSummary().addFile();
  }

  private static boolean isClass(final String name) {
    return name.toLowerCase(Locale.ENGLISH).endsWith(".class");
  }

  private static boolean isArchive(final String name) {
    String lower = name.toLowerCase(Locale.ENGLISH);
    return ARCHIVE_TYPES.contains(lower.substring(lower.lastIndexOf('.') + 1));
  }
}
