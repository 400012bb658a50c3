/*
 * Schedules an application for policy evaluation through ClmConnector's REST configuration and
 * records the returned scan receipt on the originating asset. analyzeApplication checks the
 * required request fields before passing the request to the base class. The submitter lambda,
 * supplied through the overriding hook, builds a scan client for the application id and scan file.
 * It then evaluates policies at the close-repository stage, stores the receipt through
 * IqAnalyzerStorageHelper and returns it.
 */
package com.telralix.nexus.ahc.internal.iq;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.insight.rm.rest.RestClient;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.insight.rm.rest.Stage;
import com.telralix.nexus.ahc.internal.ApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ExecutorServiceFactory;
import com.telralix.nexus.ahc.internal.ScanFactory;
import com.telralix.nexus.clm.ClmConnector;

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

@Named(IqApplicationAnalyzer.NAME)
@Singleton
@ManagedLifecycle(phase = TASKS)
public class IqApplicationAnalyzer
    extends ApplicationAnalyzer<IqApplicationAnalysisRequest, ScanReceipt>
{
  public static final String NAME = "IqApplicationAnalyzer";

  private final ClmConnector clmConnector;

  private final RestClientFactory restClientFactory;

  private IqAnalyzerStorageHelper storageHelper;

  @Inject
  public IqApplicationAnalyzer(final ScanFactory scanFactory,
                               final ExecutorServiceFactory executorServiceFactory,
                               final ClmConnector clmConnector,
                               final RestClientFactory restClientFactory,
                               final IqAnalyzerStorageHelper storageHelper)
  {
    super(scanFactory, executorServiceFactory);
    this.clmConnector = checkNotNull(clmConnector);
    this.restClientFactory = checkNotNull(restClientFactory);
    this.storageHelper = checkNotNull(storageHelper);
  }

  @Override
  public Future<ScanReceipt> analyzeApplication(final IqApplicationAnalysisRequest applicationAnalysisRequest) {
    checkNotNull(applicationAnalysisRequest.getApplicationFile());
    checkNotNull(applicationAnalysisRequest.getApplicationFilename());
    // The password must be present here although the request type accepts null; the repository
    // name and asset id are not checked, though the submitter passes them to storage.
    checkNotNull(applicationAnalysisRequest.getReportPassword());
    checkNotNull(applicationAnalysisRequest.getApplicationId());

    return super.analyzeApplication(applicationAnalysisRequest);
  }

  @Override
  protected BiFunction<IqApplicationAnalysisRequest, File, ScanReceipt> submitter() {
    return (applicationAnalysisRequest, scanFile) -> {
      RestClient.Scan policyClient = getPolicyClient(applicationAnalysisRequest.getApplicationId(), scanFile);
      try {
        // If updateScanInformation throws, the lambda throws too, and the receipt already obtained
        // is not returned.
        ScanReceipt scanReceipt = policyClient.evaluatePoliciesWithReportId(Stage.CLOSE_REPOSITORY);
        storageHelper.updateScanInformation(applicationAnalysisRequest.getRepositoryName(),
            applicationAnalysisRequest.getAssetId(), scanReceipt);
        return scanReceipt;
      }
      catch (IOException ex) {
        log.warn("Unable to submit {} to scan", applicationAnalysisRequest.getApplicationFilename(), ex);
        // The wrapping is needed because the BiFunction cannot declare IOException; only the
        // message survives in the unchecked exception.
        throw new RuntimeException(ex.getMessage());
      }
    };
  }

  private RestClient.Scan getPolicyClient(final String applicationId, final File scanFile) {
    // The REST configuration is read from the connector on every scan, so each submission uses
    // whatever configuration it holds at that moment.
    return restClientFactory.forConfiguration(clmConnector.getRestConfiguration())
        .forApplicationScan(applicationId, scanFile);
  }
}
