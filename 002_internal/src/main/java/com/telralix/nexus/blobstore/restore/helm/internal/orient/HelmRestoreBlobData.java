/*
 * Wraps an existing RestoreBlobData in a Helm-specific type, handing it unchanged to
 * RestoreBlobDataSupport.
 */
package com.telralix.nexus.blobstore.restore.helm.internal.orient;

import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.blobstore.restore.RestoreBlobDataSupport;

public class HelmRestoreBlobData
    extends RestoreBlobDataSupport
{
  public HelmRestoreBlobData(final RestoreBlobData restoreBlobData) {
    super(restoreBlobData);
  }
}
