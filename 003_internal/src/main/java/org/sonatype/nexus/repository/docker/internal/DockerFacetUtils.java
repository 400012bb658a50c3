package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.io.ByteStreams;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * Docker asset names, JSON readers and checks shared by the docker facets.
 */
public final class DockerFacetUtils
{
  public static final ObjectMapper mapper = new ObjectMapper();

  public static final TypeReference<List<Map<String, Object>>> V1_IMAGE_INDEX_TYPE_REF =
      new TypeReference<List<Map<String, Object>>>() { };

  /**
   * The algorithm of docker content digests.
   */
  public static final HashAlgorithm DOCKER_DIGEST_ALGORITHM = HashAlgorithm.SHA256;

  /**
   * The hashes kept of stored docker content.
   */
  public static final List<HashAlgorithm> HASH_ALGORITHMS =
      ImmutableList.of(HashAlgorithm.SHA1, DOCKER_DIGEST_ALGORITHM);

  private static final Pattern LAYER_ID = Pattern.compile("[a-f0-9]{64}");

  private DockerFacetUtils() {
  }

  public static String v1imagesIndexName(final String name) {
    return "v1/repositories/" + name + "/images";
  }

  public static String v1tagName(final String name, final String tag) {
    return "v1/repositories/" + name + "/tags/" + tag;
  }

  public static String v1layerMetadataName(final String layerId) {
    return "v1/images/" + layerId + "/json";
  }

  public static String v1layerContentName(final String layerId) {
    return "v1/images/" + layerId + "/layer";
  }

  public static String blobName(final DockerDigest digest) {
    return "v2/-/blobs/" + digest;
  }

  public static String tagName(final String name, final String tag) {
    return "v2/" + name + "/manifests/" + tag;
  }

  public static String manifestName(final String name, final DockerDigest digest) {
    return "v2/" + name + "/manifests/" + digest;
  }

  /**
   * A V1 layer id is 64 lowercase hex digits.
   */
  public static void validateLayerId(final String layerId) {
    if (layerId == null || !LAYER_ID.matcher(layerId).matches()) {
      throw new V1Exception(400, "Invalid image id: " + layerId);
    }
  }

  public static Map<String, Object> readLayerMetadata(final InputStreamSupplier content) throws IOException {
    return read(content, new TypeReference<Map<String, Object>>() { });
  }

  /**
   * The layer id of a V1 tag body, a JSON string.
   */
  public static String readLayerId(final InputStreamSupplier content) throws IOException {
    return read(content, new TypeReference<String>() { });
  }

  private static <T> T read(final InputStreamSupplier content, final TypeReference<T> type) throws IOException {
    try (InputStream in = content.get()) {
      T value = mapper.readValue(in, type);
      if (value == null) {
        throw new V1Exception.InvalidJson();
      }
      return value;
    }
    catch (JsonProcessingException e) {
      throw new V1Exception.InvalidJson();
    }
  }

  /**
   * Hashes the stream with the digest's algorithm.
   *
   * @throws V2Exception.DigestInvalid when the algorithm is unknown or the hash differs
   */
  public static void validateContentDigest(final InputStream content, final DockerDigest digest) throws IOException {
    HashAlgorithm algorithm = HashAlgorithm.getHashAlgorithm(digest.getAlgorithm())
        .orElseThrow(() -> new V2Exception.DigestInvalid("unsupported digest algorithm " + digest.getAlgorithm()));
    Hasher hasher = algorithm.function().newHasher();
    try (InputStream in = content) {
      ByteStreams.copy(in, Funnels.asOutputStream(hasher));
    }
    if (!hasher.hash().toString().equalsIgnoreCase(digest.getHash())) {
      throw new V2Exception.DigestInvalid("digest mismatch");
    }
  }
}
