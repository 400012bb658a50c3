/*
 * Provides the datastore variant of the IQ analyzer storage helper, registered as a singleton
 * whose priority sits one below the Orient helper's Integer.MAX_VALUE, so both register against
 * the same interface.
 */
package com.telralix.nexus.ahc.internal.iq.content;

import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.nexus.ahc.internal.iq.IqAnalyzerStorageHelper;

import javax.annotation.Priority;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

@Named
@Priority(Integer.MAX_VALUE - 1)
@Singleton
public class DatastoreIqAnalyzerStorageHelperImpl
    extends ComponentSupport
    implements IqAnalyzerStorageHelper
{

  @Override
  public void updateScanInformation(final String repositoryName, final String assetId, final ScanReceipt scanReceipt) {
    // TODO: implement updateScanInformation for DS
    throw new RuntimeException("Unimplemented");
  }

}
