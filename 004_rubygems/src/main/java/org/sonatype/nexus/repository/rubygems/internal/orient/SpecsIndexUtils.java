/*
 * Reads and rewrites the gzip-compressed RubyGems specs indexes that are stored as assets in a
 * repository bucket, with every read and write going through the StorageTx passed in. Adding or
 * deleting a gem picks the prerelease or release index from the coordinate and loads it into a
 * SpecsIndex. A newly created asset loads as an empty index. The index is then changed and written
 * back as new content. Each change to the release index is followed by a rewrite of the
 * latest-specs index derived from it, while prerelease changes leave that index alone.
 */
package org.sonatype.nexus.repository.rubygems.internal.orient;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.RubygemsFile;
import org.sonatype.nexus.repository.rubygems.internal.GZippedTempStreamSupplier;
import org.sonatype.nexus.repository.rubygems.marshal.Marshal;
import org.sonatype.nexus.repository.rubygems.marshal.SpecsIndex;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * Helper to access or mutate {@link AssetKind#SPECS_INDEX} assets.
 * <p>
 * These methods are driven by the {@link SpecsIndex} class.
 */
public class SpecsIndexUtils
{
  private static final Logger log = Loggers.getLogger(SpecsIndexUtils.class);

  /**
   * Holds only static helpers, so instances are never needed.
   */
  private SpecsIndexUtils() {
    // empty
  }

  /**
   * Find specs index, if not found then return {@code null}.
   */
  @Nullable
  public static Asset findSpecsIndex(@NotNull final StorageTx tx,
                                     @NotNull final Bucket bucket,
                                     @NotNull final String name) {
    return RubygemsCommonUtils.findAsset(tx, bucket, name);
  }

  /**
   * Create a new {@link Asset} with a {@code name} and {@link AssetKind#SPECS_INDEX}.
   */
  public static Asset createSpecsIndex(final StorageTx tx,
                                       final Bucket bucket,
                                       final Repository repository,
                                       final String name)
  {
    Asset asset = tx.createAsset(bucket, repository.getFormat()).name(name);
    // The asset_kind format attribute is what marks this asset as a specs index rather than a gem
    // or another kind of file.
    asset.formatAttributes().set("asset_kind", AssetKind.SPECS_INDEX.name());
    return asset;
  }

  /**
   * Get an associated specs-index {@link Asset}, creating a new one, if necessary.
   */
  @NotNull
  public static Asset getSpecsIndex(@NotNull final StorageTx tx,
                                    @NotNull final Bucket bucket,
                                    @NotNull final Repository repository,
                                    @NotNull final String name)
      throws IOException
  {
    // Lookup is by exact name within the bucket, so each of the three index paths maps to at most
    // one asset that is reused across calls.
    Asset asset = findSpecsIndex(tx, bucket, name);
    if (asset == null) {
      asset = createSpecsIndex(tx, bucket, repository, name);
    }
    return asset;
  }

  /**
   * Get specs-index as a {@link SpecsIndex} instance.
   */
  @NotNull
  public static SpecsIndex asSpecsIndex(@NotNull final StorageTx tx, @NotNull final Asset asset) throws IOException {
    // A new asset, such as one just made by createSpecsIndex, has no stored content to read, so it
    // is treated as an empty index.
    if (asset.isNew()) {
      return new SpecsIndex();
    }

    Blob blob = tx.requireBlob(asset.requireBlobRef());
    // Stored content is gzip data, so it is unwrapped before Marshal decoding; try-with-resources
    // closes the blob stream even if decoding fails.
    try (InputStream is = new GZIPInputStream(blob.getInputStream())) {
      return Marshal.loadAs(is, SpecsIndex.class);
    }
  }

  /**
   * Update the backing {@link Blob} of a specs-index {@link Asset} for a {@link SpecsIndex}.
   */
  public static void updateSpecsIndex(@NotNull final StorageTx tx,
                                      @NotNull final Asset specs,
                                      @NotNull final SpecsIndex index)
      throws IOException
  {
    // The index is dumped to Marshal bytes and handed to the supplier, which is closed only after
    // updateAsset has stored the content.
    try (GZippedTempStreamSupplier streamSupplier = new GZippedTempStreamSupplier(Marshal.dumpAsInputStream(index))) {
      RubygemsCommonUtils.updateAsset(tx, specs, streamSupplier);
    }
  }

  /**
   * Add {@link GemCoordinate} instance to specs-index.
   */
  public static void addToSpecsIndex(@NotNull final StorageTx tx,
                                     @NotNull final Bucket bucket,
                                     @NotNull final Repository repository,
                                     @NotNull final GemCoordinate coordinate) throws IOException
  {
    log.trace("Adding {} to specs-index", coordinate);
    String path;
    // Prerelease gems go to the prerelease index and all others to the release index; both add and
    // delete use the same rule.
    if (coordinate.isPrereleaseGem()) {
      path = RubygemsFile.PRERELEASE_SPECS_4_8_GZ;
    }
    else {
      path = RubygemsFile.SPECS_4_8_GZ;
    }
    // Unlike deletion, adding creates the index asset when it does not exist yet, so the first gem
    // pushed to a bucket starts a new index.
    Asset asset = getSpecsIndex(tx, bucket, repository, path);
    SpecsIndex index = asSpecsIndex(tx, asset);
    index.add(coordinate);
    updateSpecsIndex(tx, asset, index);
    // Only the release index feeds the latest-specs index, so a prerelease addition does not
    // rewrite it.
    if (!coordinate.isPrereleaseGem()) {
      updateLatestSpecsIndex(tx, bucket, repository, index);
    }
  }

  /**
   * Delete {@link GemCoordinate} instance from specs-index.
   */
  public static void deleteFromSpecsIndex(@NotNull final StorageTx tx,
                                          @NotNull final Bucket bucket,
                                          @NotNull final Repository repository,
                                          @NotNull final GemCoordinate coordinate) throws IOException
  {
    log.trace("Deleting {} to specs-index", coordinate);
    String path;
    if (coordinate.isPrereleaseGem()) {
      path = RubygemsFile.PRERELEASE_SPECS_4_8_GZ;
    }
    else {
      path = RubygemsFile.SPECS_4_8_GZ;
    }
    // No index means nothing to remove, so the method returns without creating an asset or
    // touching the latest-specs index.
    Asset asset = findSpecsIndex(tx, bucket, path);
    if (asset == null) {
      return;
    }

    SpecsIndex index = asSpecsIndex(tx, asset);
    index.remove(coordinate);
    updateSpecsIndex(tx, asset, index);
    if (!coordinate.isPrereleaseGem()) {
      updateLatestSpecsIndex(tx, bucket, repository, index);
    }
  }

  /**
   * Rebuilds the latest-specs asset, creating it if missing, from the full release index the
   * callers pass in, replacing its whole content each time.
   */
  public static void updateLatestSpecsIndex(@NotNull final StorageTx tx,
                                            @NotNull final Bucket bucket,
                                            @NotNull final Repository repository,
                                            @NotNull final SpecsIndex index) throws IOException
  {
    Asset latest = getSpecsIndex(tx, bucket, repository, RubygemsFile.LATEST_SPECS_4_8_GZ);
    // The latest view is computed by SpecsIndex.toLatest from the given index, not from the
    // previous latest-specs content.
    updateSpecsIndex(tx, latest, index.toLatest());
  }
}
