/*
 * Builds a scan file, named with a .xml.gz suffix, for one application file using the scan
 * library. Each call starts a fresh configuration from the library defaults and adds the report
 * label, hashed password and proprietary packages. It then runs the client and file scanners
 * against the same scan model and writes the timing summary. The caller owns and deletes the
 * returned file, except when scanning fails; then it is removed here before the error propagates.
 */
package com.telralix.nexus.ahc.internal;

import com.telralix.insight.scan.anon.Anonymizer;
import com.telralix.insight.scan.client.ClientScanRequest;
import com.telralix.insight.scan.client.ClientScanner;
import com.telralix.insight.scan.config.ScanPropertiesLoader;
import com.telralix.insight.scan.file.FileScanRequest;
import com.telralix.insight.scan.file.FileScanner;
import com.telralix.insight.scan.file.ScanSession;
import com.telralix.insight.scan.hash.internal.DefaultDigester;
import com.telralix.insight.scan.hash.internal.JavaDigester;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanConfiguration;
import com.telralix.insight.scan.model.io.ScanWriter;
import com.telralix.insight.scan.model.io.ScanWriterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

@Named
@Singleton
public class ScanFactory
    extends ComponentSupport
{
  private final ScanPropertiesLoader scanPropertiesLoader;

  private final ScanWriterFactory scanWriterFactory;

  private final FileScanner fileScanner;

  private final ClientScanner clientScanner;

  /**
   * Filled on the first call to getSupportedArchiveTypes and reused after that.
   */
  private Set<String> supportedArchiveTypes;

  public ScanFactory() {
    scanPropertiesLoader = new ScanPropertiesLoader();
    scanWriterFactory = new ScanWriterFactory();
    fileScanner = new FileScanner(new DefaultDigester(new JavaDigester()), new Anonymizer());
    clientScanner = new ClientScanner();
  }

  /**
   * Builds a new configuration on every call, so the label, password and packages that scan sets
   * never carry over into later scans. The four explicit properties are set and their aliases
   * resolved before the defaults are loaded.
   */
  private ScanConfiguration defaults() {
    Properties properties = new Properties();
    properties.setProperty("fileIncludes", "");
    properties.setProperty("fileExcludes", "");
    properties.setProperty("hashJavaTypes", "true");
    properties.setProperty("ipAddresses", "false");

    scanPropertiesLoader.resolveAliases(properties);

    try {
      scanPropertiesLoader.loadDefaults(properties, null);
    }
    catch (IOException e) {
      // Turns the checked failure into an unchecked one, which the catch block in scan handles
      // like any other runtime error.
      throw new IllegalStateException("Could not load scan configuration defaults", e);
    }

    return new ScanConfiguration(properties);
  }

  public File scan(final File applicationFile,
                   final String applicationFilename,
                   final String reportLabel,
                   final String reportPassword,
                   final Collection<String> proprietaryPackages)
      throws IOException
  {
    File scanFile = Files.createTempFile("ahc-scan-", ".xml.gz").toFile();
    log.debug("Hashing application {} to {}", applicationFile, scanFile);

    try (ScanWriter scanWriter = scanWriterFactory.newWriter(scanFile)) {
      Scan scan = new Scan();
      scan.getSummary().setStartTime();

      // Writes follow a fixed order: open the scan, then the configuration, then scanned files,
      // then the summary, and finally close.
      scanWriter.openScan(scan);

      ScanConfiguration config = defaults();
      config.setProperty("scanLabel", reportLabel);
      config.setProperty("security", MD5Crypt.apacheCrypt(reportPassword));
      // Joins the packages back with commas; an empty collection gives an empty string.
      config.setProperty("proprietaryPackages", String.join(",", proprietaryPackages));
      scan.setConfiguration(config);
      scanWriter.writeConfiguration(scan.getConfiguration());

      clientScanner.scan(new ClientScanRequest(scan));

      FileScanRequest scanRequest = new FileScanRequest(new ScanSession(scan, scanWriter));
      // Adds the application under its original filename, not the name of the temporary file.
      scanRequest.addFile(applicationFile, applicationFilename, null);
      fileScanner.scan(scanRequest);

      scan.getSummary().setEndTime();
      scanWriter.writeSummary(scan.getSummary());
      scanWriter.closeScan();
    }
    catch (RuntimeException | IOException e) {
      // cleanup first, then rethrow again
      if (!scanFile.delete()) {
        log.warn("Failed to delete temporary scan file for application {}: {}", applicationFilename, scanFile);
      }
      throw e;
    }

    log.debug("Hashed application {} to {}", applicationFile, scanFile);
    return scanFile;
  }

  public Set<String> getSupportedArchiveTypes() {
    if (supportedArchiveTypes == null) {
      supportedArchiveTypes = fileScanner.getSupportedArchiveTypes(defaults());
    }
    // Returns a read-only view of the cached set.
    return Collections.unmodifiableSet(supportedArchiveTypes);
  }
}
