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
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.storage.Asset;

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

  private final Payload payload;

  private final AttributesMap attributes;

  public Content(final Payload payload) {
    this(payload, new AttributesMap());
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
   * Copies the asset's stored checksums of the algorithms into the attributes.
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
  }
}
