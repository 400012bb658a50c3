/*
 * Records an IQ scan's id and report URL on an Orient asset as nested attributes.
 * updateScanInformation resolves the repository by name and runs one unit of work on its storage
 * transaction. Within it, the asset is found by id, both values are written under the
 * iqApplicationHealthCheck child map, and the asset is saved. The singleton has priority
 * Integer.MAX_VALUE, one above the datastore variant.
 */
package com.telralix.nexus.ahc.internal.iq.orient;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.nexus.ahc.internal.iq.IqAnalyzerStorageHelper;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
@Priority(Integer.MAX_VALUE)
@Singleton
public class OrientIqAnalyzerStorageHelperImpl
    extends ComponentSupport
    implements IqAnalyzerStorageHelper
{

  /**
   * Parent key in the asset attributes; the scanId and reportUrl entries live in this child map.
   */
  private static final String IQ_APPLICATION_HEALTH_CHECK_ATTRIBUTE_KEY = "iqApplicationHealthCheck";

  private static final String IQ_APPLICATION_HEALTH_CHECK_SCANID_KEY = "scanId";

  private static final String IQ_APPLICATION_HEALTH_CHECK_REPORTURL_KEY = "reportUrl";

  private final RepositoryManager repositoryManager;

  @Inject
  public OrientIqAnalyzerStorageHelperImpl(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  public void updateScanInformation(final String repositoryName, final String assetId, final ScanReceipt scanReceipt) {
    Repository repository = repositoryManager.get(repositoryName);
    // withDb binds the repository's transaction supplier, so UnitOfWork.currentTx() below returns
    // that transaction, and the find, attribute edit and save all share it.
    TransactionalStoreMetadata.operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> {
      StorageTx tx = UnitOfWork.currentTx();

      Asset asset = tx.findAsset(new DetachedEntityId(assetId));
      // A missing asset or a null receipt is only logged; the method returns without saving and
      // without throwing.
      if (asset == null || scanReceipt == null) {
        log.info("Unable to find and update asset {} in repository {} with report data", assetId, repositoryName);
        return;
      }

      setScanInformation(asset, scanReceipt.getScanId(), scanReceipt.getReportUrl());

      tx.saveAsset(asset);
    });
  }

  private NestedAttributesMap getIqApplicationHealthCheckAttributes(final Asset asset) {
    return asset.attributes().child(IQ_APPLICATION_HEALTH_CHECK_ATTRIBUTE_KEY);
  }

  /**
   * Each call overwrites both entries, so a later scan replaces the previous id and URL; null
   * values from the receipt are passed to set unchanged.
   */
  private void setScanInformation(final Asset asset, final String scanId, final String reportUrl) {
    NestedAttributesMap attributes = getIqApplicationHealthCheckAttributes(asset);
    attributes.set(IQ_APPLICATION_HEALTH_CHECK_SCANID_KEY, scanId);
    attributes.set(IQ_APPLICATION_HEALTH_CHECK_REPORTURL_KEY, reportUrl);
  }

}
