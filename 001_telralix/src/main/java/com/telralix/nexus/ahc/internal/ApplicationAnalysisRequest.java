/*
 * Holds the inputs for one application analysis: a supplier of the uploaded content, its filename,
 * the report password and label, and the proprietary package list, which is parsed once here and
 * exposed read-only through getters.
 */
package com.telralix.nexus.ahc.internal;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * Request to analyze an application.
 */
public class ApplicationAnalysisRequest
{
  /**
   * Opened through get() only once per analysis, on the background thread, when the content is
   * copied to a temporary file.
   */
  private final InputStreamSupplier applicationFile;
  private final String applicationFilename;
  private final String reportPassword;
  private final String reportLabel;
  private final Collection<String> proprietaryPackages;

  public ApplicationAnalysisRequest(final InputStreamSupplier applicationFile,
                                    final String applicationFilename,
                                    final String reportPassword,
                                    final String reportLabel,
                                    final String proprietaryPackages)
  {
    this.applicationFile = applicationFile;
    this.applicationFilename = applicationFilename;
    this.reportPassword = reportPassword;
    this.reportLabel = reportLabel;
    // Splits on runs of commas and whitespace, so "com.a, com.b" gives [com.a, com.b]; a null
    // string gives an empty collection.
    this.proprietaryPackages = (proprietaryPackages != null)
        ? Arrays.asList(proprietaryPackages.split("[,\\s]+"))
        : Collections.emptySet();
  }

  public InputStreamSupplier getApplicationFile() {
    return applicationFile;
  }

  public String getApplicationFilename() {
    return applicationFilename;
  }

  public String getReportPassword() {
    return reportPassword;
  }

  public String getReportLabel() {
    return reportLabel;
  }

  public Collection<String> getProprietaryPackages() {
    return proprietaryPackages;
  }
}
