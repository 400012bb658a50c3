/*
 * Starts an application analysis for the single asset named in an AhcRequestXO. analyze resolves
 * the repository, then the asset through OrientApplicationLocator, which also enforces read
 * permission. It fetches the asset's blob in a short storage transaction. It then hands the asset
 * name, a stream supplier over the blob, and the request's e-mail address, report password, label
 * and proprietary packages to AhcApplicationAnalyzer.
 */
package com.telralix.nexus.ahc.internal.orient;

import com.google.common.base.Preconditions;
import com.telralix.nexus.ahc.internal.AssetAnalyzer;
import com.telralix.nexus.ahc.internal.ahc.AhcApplicationAnalysisRequest;
import com.telralix.nexus.ahc.internal.ahc.AhcApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ahc.AhcRequestXO;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

@Named
@Singleton
public class OrientAssetAnalyzer
    implements AssetAnalyzer
{

  private final RepositoryManager repositoryManager;

  private final OrientApplicationLocator applicationLocator;

  private final AhcApplicationAnalyzer applicationAnalyzer;

  @Inject
  public OrientAssetAnalyzer(
      final RepositoryManager repositoryManager,
      final OrientApplicationLocator applicationLocator,
      final AhcApplicationAnalyzer applicationAnalyzer)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.applicationLocator = Preconditions.checkNotNull(applicationLocator);
    this.applicationAnalyzer = Preconditions.checkNotNull(applicationAnalyzer);
  }

  @Override
  public void analyze(final AhcRequestXO requestXO) {
    // resolve repository
    Repository repository = repositoryManager.get(requestXO.repositoryName);
    // An unknown repository name fails with IllegalArgumentException carrying this message.
    Preconditions.checkArgument(repository != null, "Could not locate repository");

    // resolve asset
    Asset asset = applicationLocator.locateAsset(repository, requestXO.assetId);
    Preconditions.checkArgument(asset != null, "Could not locate asset");

    // get blob
    Blob blob = getBlob(repository, asset);

    AhcApplicationAnalysisRequest analysisRequest = new AhcApplicationAnalysisRequest(asset.name(),
        blob::getInputStream,
        requestXO.emailAddress,
        requestXO.reportPassword,
        requestXO.reportLabel,
        requestXO.proprietaryPackages);

    applicationAnalyzer.analyzeApplication(analysisRequest);
  }

  private Blob getBlob(final Repository repository, final Asset asset) {
    // The transaction spans only the blob lookup and is closed by try-with-resources before the
    // blob is used.
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      tx.begin();
      return tx.requireBlob(asset.blobRef());
    }
  }
}
