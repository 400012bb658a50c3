/*
 * Carries one application analysis request for the email-report flow. The shared request data goes
 * to the base class, and only the report email is kept here, so AhcApplicationAnalyzer can address
 * the report.
 */
package com.telralix.nexus.ahc.internal.ahc;

import com.telralix.nexus.ahc.internal.ApplicationAnalysisRequest;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

public class AhcApplicationAnalysisRequest
    extends ApplicationAnalysisRequest
{
  private final String reportEmail;

  public AhcApplicationAnalysisRequest(final String applicationFilename,
                                       final InputStreamSupplier applicationFile,
                                       final String reportEmail,
                                       final String reportPassword,
                                       @Nullable final String reportLabel,
                                       @Nullable final String proprietaryPackages)
  {
    // The base constructor takes the file supplier before its name, the reverse of this
    // constructor's parameter order.
    super(applicationFile, applicationFilename, reportPassword, reportLabel, proprietaryPackages);

    this.reportEmail = checkNotNull(reportEmail);
  }

  public String getReportEmail() {
    return reportEmail;
  }
}
