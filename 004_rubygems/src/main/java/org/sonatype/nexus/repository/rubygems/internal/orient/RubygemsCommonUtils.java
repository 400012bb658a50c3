package org.sonatype.nexus.repository.rubygems.internal.orient;

import java.io.IOException;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableList;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Asset helpers shared by the rubygems storage code.
 */
public class RubygemsCommonUtils
{
  private RubygemsCommonUtils() {
    // empty
  }

  /**
   * Find the asset with the name in the bucket, or {@code null}.
   */
  @Nullable
  public static Asset findAsset(final StorageTx tx, final Bucket bucket, final String name) {
    return tx.findAssetWithProperty("name", name, bucket);
  }

  /**
   * Store the gzipped content as the asset's blob, replacing any old one, and save the asset.
   */
  public static void updateAsset(final StorageTx tx, final Asset asset, final InputStreamSupplier content)
      throws IOException
  {
    tx.setBlob(asset, content, ImmutableList.of(HashAlgorithm.SHA1), "application/x-gzip");
    tx.saveAsset(asset);
  }
}
