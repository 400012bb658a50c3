/*
 * Records a scan receipt against the asset named by a repository name and an asset id.
 */
package com.telralix.nexus.ahc.internal.iq;

import com.telralix.clm.dto.model.ScanReceipt;

public interface IqAnalyzerStorageHelper
{
  void updateScanInformation(final String repositoryName, final String assetId, final ScanReceipt scanReceipt);
}
