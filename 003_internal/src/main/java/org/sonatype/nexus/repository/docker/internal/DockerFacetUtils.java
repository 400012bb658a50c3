package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.io.ByteStreams;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

/**
 * Docker asset names, JSON readers, checks and remote calls shared by the docker facets.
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

  private static final Logger log = LoggerFactory.getLogger(DockerFacetUtils.class);

  private DockerFacetUtils() {
  }

  public static String v1imagesIndexName(final String name) {
    return "v1/repositories/" + name + "/images";
  }

  public static String v1tagsName(final String name) {
    return "v1/repositories/" + name + "/tags";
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

  public static String v1layerAncestryName(final String layerId) {
    return "v1/images/" + layerId + "/ancestry";
  }

  public static String blobName(final DockerDigest digest) {
    return "v2/-/blobs/" + digest;
  }

  public static String tagListName(final String name) {
    return "v2/" + name + "/tags/list";
  }

  public static String catalogName() {
    return "v2/_catalog";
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
      throw new V1Exception(HttpStatus.SC_BAD_REQUEST, "Invalid image id: " + layerId);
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

  /**
   * The V1 tags document: tag to layer id.
   */
  public static Map<String, String> readTags(final InputStreamSupplier content) throws IOException {
    return read(content, new TypeReference<Map<String, String>>() { });
  }

  /**
   * The V1 ancestry document: layer ids, the layer itself first.
   */
  public static List<String> readAncestry(final InputStreamSupplier content) throws IOException {
    return read(content, new TypeReference<List<String>>() { });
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

  /**
   * The V1 checksum of a layer: {@code sha256:} and the hash of its metadata, a newline and its content.
   */
  public static DockerDigest v1Checksum(final InputStreamSupplier layerMetadata, final InputStreamSupplier layerContent)
      throws IOException
  {
    Hasher hasher = DOCKER_DIGEST_ALGORITHM.function().newHasher();
    try (InputStream in = layerMetadata.get()) {
      ByteStreams.copy(in, Funnels.asOutputStream(hasher));
    }
    hasher.putByte((byte) '\n');
    try (InputStream in = layerContent.get()) {
      ByteStreams.copy(in, Funnels.asOutputStream(hasher));
    }
    return new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), hasher.hash().toString());
  }

  /**
   * The path of a GET of the blob through a repository's own view.
   */
  public static String blobAssetRequest(final DockerDigest digest, final String name) {
    return "/v2/" + name + "/blobs/" + digest;
  }

  /**
   * A configuration flag, null counting as false.
   */
  public static boolean isTrue(@Nullable final Boolean check) {
    return Boolean.TRUE.equals(check);
  }

  /**
   * The Docker Hub index.
   */
  public static URI getHubUri() {
    return URI.create("https://index.docker.io/");
  }

  /**
   * @throws IOException naming the target when the answer is not 200
   */
  public static HttpResponse executeOK(final String target, final HttpClient client, final HttpGet request)
      throws IOException
  {
    HttpResponse response = client.execute(request);
    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
      HttpClientUtils.closeQuietly(response);
      throw new IOException("Unexpected response " + response.getStatusLine() + " from " + target);
    }
    return response;
  }

  /**
   * The token endpoint of a bearer challenge: the realm with the service and scope as query parameters.
   */
  public static URI buildUrl(final String realm,
                             @Nullable final String service,
                             @Nullable final String scope,
                             final Repository repository) throws IOException
  {
    try {
      URIBuilder builder = new URIBuilder(realm);
      if (service != null) {
        builder.addParameter("service", service);
      }
      if (scope != null) {
        builder.addParameter("scope", scope);
      }
      return builder.build();
    }
    catch (URISyntaxException e) {
      throw new IOException("Invalid token realm " + realm + " for repository " + repository.getName(), e);
    }
  }

  /**
   * The {@code token} (or {@code access_token}) of a token endpoint's JSON answer.
   */
  public static String readToken(final HttpResponse response, final String realm) throws IOException {
    JsonNode body;
    try (InputStream in = response.getEntity().getContent()) {
      body = mapper.readTree(in);
    }
    JsonNode token = body.hasNonNull("token") ? body.get("token") : body.get("access_token");
    if (token == null || !token.isTextual()) {
      throw new IOException("No token in the answer of " + realm);
    }
    return token.asText();
  }

  /**
   * For a request asking whether a cached copy is current, asks with HEAD first.
   *
   * @return the HEAD answer when it is 304 (not modified), else null
   */
  @Nullable
  public static HttpResponse maybeExecuteConditionalHead(final HttpRequestBase request,
                                                         final HttpClient client,
                                                         final HttpContext context) throws IOException
  {
    if (!request.containsHeader("If-None-Match") && !request.containsHeader("If-Modified-Since")) {
      return null;
    }
    HttpHead head = new HttpHead(request.getURI());
    head.setHeaders(request.getAllHeaders());
    HttpResponse response = client.execute(head, context);
    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
      return response;
    }
    HttpClientUtils.closeQuietly(response);
    return null;
  }

  /**
   * Turns a client error (4xx) of the remote into the V1 or V2 error of the asset kind, of the same status;
   * other answers are left to the caller.
   */
  public static void checkResponseStatus(final Context context,
                                         final AssetKind assetKind,
                                         final HttpRequestBase request,
                                         final HttpResponse response)
  {
    int status = response.getStatusLine().getStatusCode();
    if (status < 400 || status >= 500) {
      return;
    }
    HttpClientUtils.closeQuietly(response);
    String message = "Remote " + request.getURI() + " answered " + response.getStatusLine();
    TokenMatcher.State state = context.getAttributes().get(TokenMatcher.State.class);
    switch (assetKind) {
      case IMAGES:
        throw status == HttpStatus.SC_NOT_FOUND ? new V1Exception.ImagesNotFound() : new V1Exception(status, message);
      case TAGS:
        throw status == HttpStatus.SC_NOT_FOUND ? new V1Exception.RepositoryNotFound() : new V1Exception(status, message);
      case TAG:
        throw status == HttpStatus.SC_NOT_FOUND ? new V1Exception.TagNotFound() : new V1Exception(status, message);
      case LAYER_METADATA:
      case LAYER_CONTENT:
      case LAYER_ANCESTRY:
        throw status == HttpStatus.SC_NOT_FOUND ? new V1Exception.ImageNotFound() : new V1Exception(status, message);
      case SEARCH:
        throw new V1Exception(status, message);
      case MANIFEST:
        if (status == HttpStatus.SC_NOT_FOUND) {
          String tag = V2Handlers.tag(state);
          throw tag != null ? new V2Exception.ManifestUnknownByTag(V2Handlers.requireName(state), tag)
              : new V2Exception.ManifestUnknownByDigest(V2Handlers.requireName(state), V2Handlers.requireDigest(state));
        }
        break;
      case BLOB:
        if (status == HttpStatus.SC_NOT_FOUND) {
          throw new V2Exception.BlobNotFound(V2Handlers.requireDigest(state));
        }
        break;
      case TAG_LIST:
        if (status == HttpStatus.SC_NOT_FOUND) {
          throw new V2Exception.NameUnknown(V2Handlers.requireName(state));
        }
        break;
      default:
        break;
    }
    throw new V2Exception(status, status == HttpStatus.SC_UNAUTHORIZED ? "UNAUTHORIZED"
        : status == HttpStatus.SC_FORBIDDEN ? "DENIED" : "UNKNOWN", message);
  }

  /**
   * Fetches a foreign layer from the first of its URLs that answers 2xx, else from the request's own URI.
   */
  public static HttpResponse executeForeignLayerRequest(final List<String> urls,
                                                        final String digest,
                                                        final HttpClient client,
                                                        final HttpContext context,
                                                        final HttpRequestBase request) throws IOException
  {
    URI remote = request.getURI();
    for (String url : urls) {
      request.setURI(URI.create(url));
      try {
        HttpResponse response = client.execute(request, context);
        int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && status < 300) {
          log.debug("Foreign layer {} from {}", digest, url);
          return response;
        }
        HttpClientUtils.closeQuietly(response);
        log.debug("Foreign layer {} not at {}: {}", digest, url, response.getStatusLine());
      }
      catch (IOException | IllegalArgumentException e) {
        log.debug("Foreign layer {} not at {}: {}", digest, url, e.toString());
      }
    }
    request.setURI(remote);
    return client.execute(request, context);
  }

  /**
   * Keeps the response header's value, when there is one, as the context attribute of its name.
   */
  public static void setAttributeFromHeader(final Context context, final HttpResponse response, final String header) {
    Header value = response.getFirstHeader(header);
    if (value != null) {
      context.getAttributes().set(header, value.getValue());
    }
  }
}
