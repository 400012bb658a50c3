// Stand-in for the host's content: a payload with attributes.
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.StorageTx;

/**
 * A payload served from or stored to a repository, with attributes such as its hashes.
 */
public class Content
    implements Payload, AutoCloseable
{
  /**
   * Attribute holding the {@code Map<HashAlgorithm, HashCode>} of the content.
   */
  public static final String CONTENT_HASH_CODES_MAP = "content_hash_codes_map";

  /**
   * Attribute holding the content's ETag, unquoted.
   */
  public static final String CONTENT_ETAG = "etag";

  private final Payload payload;

  private final AttributesMap attributes;

  /**
   * A content wrapping another keeps a copy of its attributes.
   */
  public Content(final Payload payload) {
    this(payload, new AttributesMap(payload instanceof Content
        ? new LinkedHashMap<>(((Content) payload).getAttributes().backing()) : new LinkedHashMap<>()));
  }

  protected Content(final Payload payload, final AttributesMap attributes) {
    this.payload = payload;
    this.attributes = attributes;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  /**
   * Nothing to release: payloads open a new stream on each call.
   */
  @Override
  public void close() {
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return payload.openInputStream();
  }

  @Override
  public long getSize() {
    return payload.getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return payload.getContentType();
  }

  /**
   * Copies the asset's stored checksums of the algorithms, its ETag and its cache info into the attributes.
   */
  public static void extractFromAsset(final Asset asset,
                                      final Iterable<HashAlgorithm> hashAlgorithms,
                                      final AttributesMap contentAttributes)
  {
    NestedAttributesMap checksums = asset.attributes().child("checksum");
    Map<HashAlgorithm, HashCode> hashCodes = new LinkedHashMap<>();
    for (HashAlgorithm algorithm : hashAlgorithms) {
      Object value = checksums.get(algorithm.name());
      if (value != null) {
        hashCodes.put(algorithm, HashCode.fromString(value.toString()));
      }
    }
    contentAttributes.set(CONTENT_HASH_CODES_MAP, hashCodes);
    if (asset.attributes().contains("content")) {
      contentAttributes.set(CONTENT_ETAG, asset.attributes().child("content").get(CONTENT_ETAG));
    }
    contentAttributes.set(CacheInfo.class, CacheInfo.extractFromAsset(asset));
  }

  /**
   * Keeps the content's ETag and cache info, when it has them, with the asset.
   */
  public static void applyToAsset(final Asset asset, final AttributesMap contentAttributes) {
    if (contentAttributes.contains(CONTENT_ETAG)) {
      asset.attributes().child("content").set(CONTENT_ETAG, contentAttributes.get(CONTENT_ETAG));
    }
    CacheInfo cacheInfo = contentAttributes.get(CacheInfo.class);
    if (cacheInfo != null) {
      CacheInfo.applyToAsset(asset, cacheInfo);
    }
  }

  /**
   * The stored asset that the content (with its {@code Asset} attribute) was read from, or null when it is gone.
   */
  @Nullable
  public static Asset findAsset(final StorageTx tx, final Bucket bucket, final Content content) {
    Asset asset = content.getAttributes().get(Asset.class);
    return asset == null ? null : tx.findAsset(EntityHelper.id(asset));
  }
}
