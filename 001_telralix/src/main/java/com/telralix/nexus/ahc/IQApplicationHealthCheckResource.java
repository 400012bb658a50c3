/*
 * Exposes a POST endpoint that submits a stored repository asset for an IQ application scan and
 * waits a bounded time for the scan receipt. The request is resolved step by step: terms
 * acceptance, the repository by name, the asset by id, then its blob inside a storage transaction.
 * A failing check stops the request with an exception before anything is submitted. The blob's
 * content goes out as a stream supplier, and IqApplicationAnalyzer returns a Future whose receipt
 * becomes a response holding the scan id and report URL. Timeouts, interruption and scan failures
 * all become a 500 response carrying the exception message.
 */
package com.telralix.nexus.ahc;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.nexus.ahc.internal.iq.IqAhcRequestXO;
import com.telralix.nexus.ahc.internal.iq.IqAhcResponseXO;
import com.telralix.nexus.ahc.internal.iq.IqApplicationAnalysisRequest;
import com.telralix.nexus.ahc.internal.iq.IqApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.orient.OrientApplicationLocator;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.rest.Resource;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

@FeatureFlag(name = "nexus.ahc.iq.enabled")
@Named
@Singleton
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Path(IQApplicationHealthCheckResource.RESOURCE_PATH)
public class IQApplicationHealthCheckResource
    extends ComponentSupport
    implements Resource
{
  /**
   * Nested under ApplicationHealthCheckResource's path.
   */
  public static final String RESOURCE_PATH = "internal/ui/ahc/iq";

  private final RepositoryManager repositoryManager;

  private final OrientApplicationLocator applicationLocator;

  private final IqApplicationAnalyzer applicationAnalyzer;

  private final EulaService eulaService;

  /** IQ Scan Wait Time In Seconds **/
  private int iqScanWaitTimeSeconds;

  /**
   * The wait time comes from the nexus.ahc.iq.scanWaitTimeSeconds placeholder, which gives 60 as
   * its default.
   */
  @Inject
  public IQApplicationHealthCheckResource(final RepositoryManager repositoryManager,
                                        final OrientApplicationLocator orientApplicationLocator,
                                        final IqApplicationAnalyzer applicationAnalyzer,
                                        final EulaService eulaService,
                                        @Named("${nexus.ahc.iq.scanWaitTimeSeconds:-60}")
                                        final int iqScanWaitTimeSeconds)
  {
    this.repositoryManager = repositoryManager;
    this.applicationLocator = orientApplicationLocator;
    this.applicationAnalyzer = applicationAnalyzer;
    this.eulaService = eulaService;
    // A zero or negative value fails construction with IllegalArgumentException, so the bounded
    // get below always receives a positive timeout.
    checkArgument(iqScanWaitTimeSeconds > 0);
    this.iqScanWaitTimeSeconds = iqScanWaitTimeSeconds;
  }

  @POST
  @RequiresAuthentication
  public Response analyzeAsset(final IqAhcRequestXO iqAhcRequestXO) {
    // This is the same terms gate as the UI resource, and it throws IllegalStateException before
    // any lookup.
    checkState(eulaService.isEulaAccepted(),
        "The terms of service must be accepted before utilizing Application Health Check functionality");
    final Repository repository = repositoryManager.get(iqAhcRequestXO.getRepositoryName());
    // An unknown repository name or asset id becomes an IllegalArgumentException with the given
    // message.
    checkArgument(repository != null, "Could not locate repository");
    final Asset asset = applicationLocator.locateAsset(repository, iqAhcRequestXO.getAssetId());
    checkArgument(asset != null, "Could not locate asset");
    // The blob is resolved before the request is built, so a failure here stops the call before
    // any scan is submitted.
    final Blob blob = getBlob(repository, asset);
    // blob::getInputStream defers opening the content until the analyzer calls the supplier,
    // instead of reading it during this request setup.
    final IqApplicationAnalysisRequest iqApplicationAnalysisRequest =
        new IqApplicationAnalysisRequest(asset.name(),
            blob::getInputStream,
            iqAhcRequestXO.getApplicationId(),
            iqAhcRequestXO.getReportLabel(),
            iqAhcRequestXO.getReportPassword(),
            null,
            iqAhcRequestXO.getRepositoryName(),
            iqAhcRequestXO.getAssetId());
    final Future<ScanReceipt> analysisTask =
        applicationAnalyzer.analyzeApplication(iqApplicationAnalysisRequest);
    try {
      // Blocks the request thread for up to iqScanWaitTimeSeconds. With the default of 60, a scan
      // needing 90 seconds ends in the timeout branch.
      final ScanReceipt scanReceipt = analysisTask.get(iqScanWaitTimeSeconds, TimeUnit.SECONDS);
      IqAhcResponseXO ahcResponse = new IqAhcResponseXO(scanReceipt.getScanId(),
          scanReceipt.getReportUrl());
      return Response.ok().entity(ahcResponse).build();
    }
    catch (TimeoutException e) {
      log.info("Timed out scanning asset {} in {} repository against IQ with id {}", iqAhcRequestXO.getAssetId(),
          iqAhcRequestXO.getRepositoryName(), iqAhcRequestXO.getApplicationId(), e);
      // The timeout is reported as a 500 status whose body is the exception's message.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    }
    catch (InterruptedException | ExecutionException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag that get cleared, so code further up this thread can still
        // see the interruption.
        Thread.currentThread().interrupt();
      }
      log.info("Unable to process application health check for asset {} in {} repository", iqAhcRequestXO.getAssetId(),
          iqAhcRequestXO.getRepositoryName(), e);
      // An ExecutionException from the analysis and an interruption both return the same 500
      // response, with the exception message as the body.
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
    }
  }

  /**
   * Opens a transaction from the repository's StorageFacet, begins it before the blob lookup, and
   * closes it through try-with-resources on return. The Blob handle outlives the transaction, and
   * its stream is opened later through the supplier.
   */
  private Blob getBlob(final Repository repository, final Asset asset) {
    try (final StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      tx.begin();
      return tx.requireBlob(asset.blobRef());
    }
  }

}
