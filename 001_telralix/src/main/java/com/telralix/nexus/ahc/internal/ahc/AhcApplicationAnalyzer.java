/*
 * Schedules an uploaded application for scanning, with the report sent to an email address.
 * analyzeApplication checks the request's required fields and logs before handing the request to
 * the base class. The submitter lambda, supplied through the overriding hook, passes the scan file
 * and report email to ScanSubmitter and yields true when submission returns normally.
 */
package com.telralix.nexus.ahc.internal.ahc;

import com.telralix.nexus.ahc.internal.ApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ExecutorServiceFactory;
import com.telralix.nexus.ahc.internal.ScanFactory;
import com.telralix.nexus.ahc.internal.ScanSubmitter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.TASKS;

@Named(AhcApplicationAnalyzer.NAME)
@Singleton
@ManagedLifecycle(phase = TASKS)
public class AhcApplicationAnalyzer
    extends ApplicationAnalyzer<AhcApplicationAnalysisRequest, Boolean>
{
  public static final String NAME = "AhcApplicationAnalyzer";

  private ScanSubmitter scanSubmitter;

  @Inject
  public AhcApplicationAnalyzer(final ScanFactory scanFactory,
                                final ScanSubmitter scanSubmitter,
                                final ExecutorServiceFactory executorServiceFactory)
  {
    super(scanFactory, executorServiceFactory);
    this.scanSubmitter = scanSubmitter;
  }

  @Override
  public Future<Boolean> analyzeApplication(final AhcApplicationAnalysisRequest applicationAnalysisRequest) {
    // Fails fast with NullPointerException before anything is scheduled; the password is checked
    // here even though the request constructor lets it through unchecked.
    checkNotNull(applicationAnalysisRequest.getApplicationFile());
    checkNotNull(applicationAnalysisRequest.getApplicationFilename());
    checkNotNull(applicationAnalysisRequest.getReportEmail());
    checkNotNull(applicationAnalysisRequest.getReportPassword());

    log.info("Scheduling application {} for analysis on behalf of {}", applicationAnalysisRequest.getApplicationFilename(),
        applicationAnalysisRequest.getReportEmail());

    return super.analyzeApplication(applicationAnalysisRequest);
  }

  @Override
  protected BiFunction<AhcApplicationAnalysisRequest, File, Boolean> submitter() {
    // An IOException from submission is logged and fails the analysis, as in the IQ analyzer.
    return (applicationAnalysisRequest, scanFile) -> {
      try {
        scanSubmitter.submit(scanFile, applicationAnalysisRequest.getReportEmail());
      } catch (IOException ex) {
        log.warn("Unable to submit {} to scan", applicationAnalysisRequest.getApplicationFilename(), ex);
        // The wrapping is needed because the BiFunction cannot throw a checked exception; only the
        // message of the IOException is carried over.
        throw new RuntimeException(ex.getMessage());
      }
      // True only signals that submission returned without an exception; no scan result comes back
      // here.
      return true;
    };
  }
}
