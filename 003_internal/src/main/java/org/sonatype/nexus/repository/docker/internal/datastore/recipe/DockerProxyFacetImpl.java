/*
 * Serves Docker V1 and V2 registry requests from a local cache and fills the cache from a remote
 * registry, with each step chosen by the request's AssetKind attribute. getCachedContent looks up
 * a stored asset by a path built from the matcher tokens. On a miss, execute prepares the outbound
 * request (index URI, Accept headers, token auth), and store sends the fetched content to the
 * matching put method. A manifest fetched by tag has its digest checked against response headers,
 * or against a second fetch by digest, before it is stored by digest and then by tag. doGet also
 * records whitelisted foreign layer URLs and may downgrade a manifest to schema 1 once the config
 * blob has been fetched. The config field is set only in doConfigure and is read by most request
 * paths, so those paths depend on configuration having run first.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.cache.CacheController;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.ConfigurationFacet;
import org.sonatype.nexus.repository.content.facet.ContentProxyFacetSupport;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerProxyFacet;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V1Handlers;
import org.sonatype.nexus.repository.docker.internal.V2ContentTypes;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Handlers;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.auth.DockerAuthHttpClientContext;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.blobName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.checkResponseStatus;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.isTrue;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.manifestName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.maybeExecuteConditionalHead;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readAncestry;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerId;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerMetadata;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readTags;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.setAttributeFromHeader;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.tagListName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1imagesIndexName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1layerAncestryName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1layerContentName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1layerMetadataName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1tagsName;
import static org.sonatype.nexus.repository.docker.internal.V1Handlers.layerId;
import static org.sonatype.nexus.repository.docker.internal.V1Handlers.name;
import static org.sonatype.nexus.repository.docker.internal.V2Handlers.detectClientSchemaVersionPreference;
import static org.sonatype.nexus.repository.docker.internal.V2Handlers.matcherState;
import static org.sonatype.nexus.repository.docker.internal.V2Handlers.requireDigest;
import static org.sonatype.nexus.repository.docker.internal.V2Handlers.requireName;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.assetPath;

/**
 * Proxy facet bound by name; verifyManifestDigest controls digest checks for both manifests and
 * blobs, and config holds the parsed dockerProxy section that request handling reads.
 */
@Named
public class DockerProxyFacetImpl
    extends ContentProxyFacetSupport
    implements DockerProxyFacet
{
  /**
   * Key of the configuration section that doValidate checks and doConfigure reads into Config.
   */
  public static final String CONFIG_KEY = "dockerProxy";

  private final V2ManifestUtil v2ManifestUtil;

  private final ConstraintViolationFactory constraintViolationFactory;

  /**
   * When false, a manifest whose computed digest differs from the requested one is stored anyway,
   * and maybeValidateOnDigest skips its blob check.
   */
  private boolean verifyManifestDigest;

  /**
   * Assigned only in doConfigure; read by prepareRequest, executeBlobRequest, getManifest, doGet,
   * filterForeignLayerUrls and shouldIncludeLibraryNamespace.
   */
  private Config config;

  /**
   * verifyManifestDigest comes from the nexus.docker.proxy.verifyManifestDigest property and
   * defaults to true when the property is unset.
   */
  @Inject
  public DockerProxyFacetImpl(final V2ManifestUtil v2ManifestUtil,
                              final ConstraintViolationFactory constraintViolationFactory,
                              @Named("${nexus.docker.proxy.verifyManifestDigest:-true}") final boolean verifyManifestDigest)
  {
    this.v2ManifestUtil = v2ManifestUtil;
    this.constraintViolationFactory = Objects.requireNonNull(constraintViolationFactory);
    this.verifyManifestDigest = verifyManifestDigest;
  }

  @Override
  protected void doValidate(final Configuration configuration) throws Exception {
    super.doValidate(configuration);

    // The dockerProxy section is checked against Config before the whitelist patterns in the same
    // configuration are validated and moved.
    facet(ConfigurationFacet.class).validateSection(configuration, CONFIG_KEY, Config.class);

    validateWhitelistPatterns(configuration, constraintViolationFactory, log);
    moveUIWhitelistPatterns(configuration);
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    super.doConfigure(configuration);

    // The section is read again here rather than kept from validation, so config reflects the
    // configuration actually applied.
    config = facet(ConfigurationFacet.class).readSection(configuration, CONFIG_KEY, Config.class);

    // Ensure the index URL ends with a slash so resolving a relative path appends to it instead of replacing its last segment
    if (config.indexUrl != null && !config.indexUrl.getPath().endsWith("/")) {
      // Example: with an index path of /index and a relative URL a/b, resolving without the slash
      // gives /a/b, and resolving after this step gives /index/a/b.
      config.indexUrl = config.indexUrl.resolve(config.indexUrl.getPath() + "/");
    }

    log.debug("Config: {}", config);
  }

  /**
   * Maps each asset kind to its stored path from the matcher tokens and returns null on a miss,
   * which makes the proxy support fetch from the remote; manifests go through getManifest so
   * foreign layers can be noted on a hit.
   */
  @Override
  protected Content getCachedContent(final Context context) throws IOException {
    switch (context.getAttributes().require(AssetKind.class)) {
      case IMAGES:
        return content().get(assetPath(v1imagesIndexName(name(matcherState(context))))).orElse(null);
      case TAGS:
        return content().get(assetPath(v1tagsName(name(matcherState(context))))).orElse(null);
      case TAG:
        return content().get(assetPath(v1tagName(name(matcherState(context)), V1Handlers.tag(matcherState(context))))).orElse(null);
      case LAYER_METADATA:
        return content().get(assetPath(v1layerMetadataName(layerId(matcherState(context))))).orElse(null);
      case LAYER_CONTENT:
        return content().get(assetPath(v1layerContentName(layerId(matcherState(context))))).orElse(null);
      case LAYER_ANCESTRY:
        return content().get(assetPath(v1layerAncestryName(layerId(matcherState(context))))).orElse(null);
      case SEARCH:
        // Search results are never read from the cache, and storeByAssetKind returns them
        // unstored, so every search goes to the index.
        return null;
      case MANIFEST:
        return getManifest(context);
      case BLOB:
        return content().get(assetPath(blobName(requireDigest(matcherState(context))))).orElse(null);
      case TAG_LIST:
        return content().get(assetPath(tagListName(requireName(matcherState(context))))).orElse(null);
      case CATALOG:
        return content().get(assetPath(DockerFacetUtils.catalogName())).orElse(null);
      default:
        // Reached only by an AssetKind value with no case above.
        throw new IllegalStateException();
    }
  }

  /**
   * Any V1Exception from parsing the remote body is rethrown as InvalidResponseFromRemote,
   * carrying the remote URL and request path for the error report.
   */
  @Override
  protected Content store(final Context context, final Content content) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);

    try {
      return storeByAssetKind(context, content, assetKind);
    }
    catch (V1Exception e) {
      String remoteUrl = getRemoteUrl().toString();
      throw new V1Exception.InvalidResponseFromRemote(e, remoteUrl, context.getRequest().getPath());
    }
  }

  /**
   * Store a remote response in the local cache based on the AssetKind
   *
   * @param context the http request context
   * @param content the remote response content
   * @param assetKind the asset type
   */
  private Content storeByAssetKind(Context context, Content content, AssetKind assetKind) throws IOException {
    switch (assetKind) {
      case IMAGES:
        return content().put(assetPath(v1imagesIndexName(name(matcherState(context)))),
            content, assetKind, new HashMap<>());

      case TAGS:
        // The tag list is split into one stored tag asset per entry before the whole list is
        // stored.
        return putTags(name(matcherState(context)), content);

      case TAG:
        return putTag(name(matcherState(context)), V1Handlers.tag(matcherState(context)), content);

      case LAYER_METADATA:
        return putLayerMetadata(layerId(matcherState(context)), content);

      case LAYER_CONTENT:
        // Layer content is stored unparsed, and only the layer id from the path is recorded as an
        // attribute.
        String layerId = layerId(matcherState(context));
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("layerId", layerId);
        return content().put(assetPath(v1layerContentName(layerId)), content, assetKind, attributes);

      case LAYER_ANCESTRY:
        return putAncestry(name(matcherState(context)), layerId(matcherState(context)), content);
      case SEARCH:
        // Search content passes straight back to the caller without being stored.
        return content;
      case MANIFEST:
        return putManifest(context, content);
      case BLOB:
        // The name token is required here even though only the digest makes up the blob path; the
        // returned name is discarded.
        requireName(matcherState(context), false);
        // The blob is checked against the digest in the request path before it is stored under
        // that digest.
        return putAssetValidatedOnDigest(blobName(requireDigest(matcherState(context))), context, content, assetKind, new HashMap<>());
      case TAG_LIST:
        return content().put(assetPath(tagListName(requireName(matcherState(context)))), content, assetKind, new HashMap<>());
      case CATALOG:
        return content().put(assetPath(DockerFacetUtils.catalogName()), content, assetKind, new HashMap<>());
      default:
          throw new IllegalStateException();
    }
  }

  /**
   * Each AssetKind supplies a cache type, and the controller registered for that type decides when
   * cached content of that kind is stale.
   */
  protected CacheController getCacheController(@Nonnull final Context context) {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    return cacheControllerHolder.require(assetKind.getCacheType());
  }

  /**
   * Builds the remote path relative to the base URL from the request path; only search requests
   * keep their query, rebuilt as key=value pairs joined with &, e.g. /v1/search with q=busybox and
   * n=25 becomes v1/search?q=busybox&n=25.
   */
  protected String getUrl(final Context context) {
    String url = context.getRequest().getPath();
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    if (AssetKind.SEARCH == assetKind) {
      Parameters parameters = context.getRequest().getParameters();
      if (!parameters.isEmpty()) {
        url = url + "?" + String.join("&", Iterables.transform(parameters, new Function<Map.Entry<String, String>, String>() {
          @Override
          @Nullable
          public String apply(final Map.Entry<String, String> input) {
            return input.getKey() + "=" + input.getValue();
          }
        }));
      }
    }
    // The leading slash is dropped so the result resolves relative to the remote or index base
    // instead of replacing its path.
    return url.substring(1);
  }

  /**
   * Adjust the target path and HTTP headers based on asset kind conditions.
   * @param tokenContext token auth context
   * @param context request context
   * @param request request to be populated
   * @param assetKind the type of asset for the target url
   */
  private HttpRequestBase prepareRequest(final HttpContext tokenContext, final Context context, final HttpRequestBase request, final AssetKind assetKind) {
    // Image index requests go to the index URI, not the remote URL, and ask for a token through
    // X-Docker-Token; the trust store flag is set on the auth context only when the index type is
    // not REGISTRY.
    if (AssetKind.IMAGES == assetKind) {
      request.setURI(getIndexUri(config).resolve(getUrl(context)));
      request.addHeader("X-Docker-Token", Boolean.TRUE.toString());
      if (Config.IndexType.REGISTRY != config.indexType) {
        tokenContext.setAttribute("nexus.httpclient.ssl.trustStore", isTrue(config.useTrustStoreForIndexAccess));
      }
    }
    else if (AssetKind.SEARCH == assetKind) {
      // Search requests also go to the index URI, with the query kept by getUrl.
      request.setURI(getIndexUri(config).resolve(getUrl(context)));
    }
    else if (AssetKind.MANIFEST == assetKind) {
      // The fixed manifest media types are always offered, and the client's own Accept values are
      // added after them so the remote can answer in a format the client asked for.
      request.addHeader("Accept", V2ContentTypes.V2_MANIFEST_SCHEMA_2);
      request.addHeader("Accept", V2ContentTypes.V2_MANIFEST_SCHEMA_1_SIGNED);
      request.addHeader("Accept", V2ContentTypes.V2_MANIFEST_SCHEMA_1);
      request.addHeader("Accept", "application/json");
      request.addHeader("Accept", V2ContentTypes.V2_MANIFEST_LIST_SCHEMA_2);
      // getAll may return null when the client sent no Accept header, so an empty list stands in
      // for it.
      Optional.ofNullable(context.getRequest().getHeaders().getAll("Accept"))
        .orElse(Collections.emptyList())
        .forEach(clientAcceptHeader -> request.addHeader("Accept", clientAcceptHeader));
    }
    return request;
  }

  /**
   * Token context first, then request preparation, then an optional conditional HEAD, then the
   * real request; prepareRequest changes and returns the same request object, so the status check
   * below sees the prepared request.
   */
  @Override
  protected HttpResponse execute(final Context context, final HttpClient httpClient, final HttpRequestBase request)
      throws IOException
  {
    HttpContext tokenContext = prepareTokenAuthentication(context);

    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    HttpRequestBase httpRequest = prepareRequest(tokenContext, context, request, assetKind);

    // A non-null result from the conditional HEAD is returned at once, skipping both the blob
    // routing and checkResponseStatus.
    HttpResponse response = maybeExecuteConditionalHead(httpRequest, httpClient, tokenContext);
    if (response != null) {
      return response;
    }

    if (AssetKind.BLOB == assetKind) {
      response = executeBlobRequest(context, httpClient, tokenContext, httpRequest);
    }
    else {
      response = httpClient.execute(httpRequest, tokenContext);
    }
    // Failed statuses are turned into errors here, using the asset kind to choose how.
    checkResponseStatus(context, assetKind, request, response);
    return response;
  }

  /**
   * Rebuilds the blob digest from the path tokens, e.g. digestAlg sha256 and digestHex abc gives
   * sha256:abc, to look up foreign layer URLs recorded earlier by identifyForeignLayers.
   */
  private HttpResponse executeBlobRequest(final Context context, final HttpClient httpClient, final HttpContext httpContext, final HttpRequestBase request)
      throws IOException
  {
    TokenMatcher.State state = matcherState(context);
    String digest = state.getTokens().get("digestAlg") + ":" + state.getTokens().get("digestHex");

    List<String> foreignLayerUrls = content().getForeignLayerUrls(digest);
    // Foreign URLs are tried only when some were recorded for this digest and foreign layer
    // caching is on; otherwise the blob comes from the remote registry.
    if (foreignLayerUrls != null && isTrue(config.cacheForeignLayers)) {
      // Fetch the blob from its known foreign layer URLs
      return DockerFacetUtils.executeForeignLayerRequest(foreignLayerUrls, digest, httpClient, httpContext, request);
    }

    return httpClient.execute(request, httpContext);
  }

  /**
   * If the response carries a Docker-Content-Digest header, record it in the context attributes.
   */
  @Override
  protected Content createContent(final Context context, final HttpResponse httpResponse) {
    // The digest header is recorded in the context before the content is built so that
    // headerDigestMatched can compare it once the manifest reaches store.
    setAttributeFromHeader(context, httpResponse, "Docker-Content-Digest");
    return super.createContent(context, httpResponse);
  }

  /**
   * The V1 tags document maps tag names to layer ids; the body is ingested once, each entry is
   * stored as its own tag asset, and the same temp blob is then stored as the full list.
   */
  public Content putTags(String name, final Content content) throws IOException {
    try (TempBlob tagsContent = content().blobs().ingest(content, HASH_ALGORITHMS)) {
      Map<String, String> tags = readTags(tagsContent);
      // add each layer-id to list of assets
      for (Map.Entry<String, String> tag : tags.entrySet()) {
        doPutLayerIdJson(name, tag);
      }
      return content().put(assetPath(v1tagsName(name)), tagsContent, content, AssetKind.TAGS, new HashMap<>());
    }
  }

  /**
   * The temp blob is closed when the try block ends, after doPutTag has stored it.
   */
  public Content putTag(String name, final String tag, final Content content) throws IOException {
    try (TempBlob tagContent = content().blobs().ingest(content, HASH_ALGORITHMS)) {
      return doPutTag(name, tag, tagContent, content);
    }
  }

  private Content doPutTag(final String name, final String tag, final TempBlob tagContent, final Content payload)
      throws IOException
  {
    // The layer id parsed from the tag body goes into both attribute arguments of putTag.
    String layerId = readLayerId(tagContent);
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("layerId", layerId);
    return content().putTag(name, tag, tagContent, new Content(payload), attributes, attributes);
  }

  /**
   * Builds a JSON string literal from the layer id, e.g. abc123 becomes "abc123" with the quotes,
   * so the body goes through the same readLayerId parsing as a fetched single-tag response.
   */
  private void doPutLayerIdJson(final String name, final Map.Entry<String, String> tag) throws IOException {
    String layerIdJson = "\"" + tag.getValue() + "\"";
    try (
        InputStream in = new ByteArrayInputStream(layerIdJson.getBytes(StandardCharsets.UTF_8));
        TempBlob inBlob = content().blobs().ingest(in, "application/json", HASH_ALGORITHMS)
    ) {
      doPutTag(name, tag.getKey(), inBlob, new Content(new StringPayload(layerIdJson, "application/json")));
    }
  }

  private Content putAncestry(String name, String layerId, final Content content) throws IOException {
    try (TempBlob ancestryContent = content().blobs().ingest(content, HASH_ALGORITHMS)) {
      // Ancestry is parsed from the ingested copy so the original content is still available for
      // the put below.
      List<String> ancestry = readAncestry(ancestryContent);

      // add this layer to found assets
      content().putAncestry(name, layerId, ancestry);

      Map<String, Object> attributes = new HashMap<>();
      attributes.put("layerId", layerId);
      return content().put(assetPath(v1layerAncestryName(layerId)), ancestryContent, content, AssetKind.LAYER_ANCESTRY, attributes);
    }
  }

  private Content putLayerMetadata(String layerId, final Content content) throws IOException {
    try (TempBlob blob = content().blobs().ingest(content, HASH_ALGORITHMS)) {
      Map<String, Object> attributes = new HashMap<>();
      attributes.put("layerId", layerId);
      // The parent layer id from the metadata JSON is kept as an attribute next to the layer id.
      attributes.put("parent", readLayerMetadata(blob).get("parent"));
      return content().put(assetPath(v1layerMetadataName(layerId)), blob, content, AssetKind.LAYER_METADATA, attributes);
    }
  }

  private Content putAssetValidatedOnDigest(String name, Context context, Content content, AssetKind assetKind,
                                            Map<String, Object> attributes) throws IOException {
    // The digest check runs before put, so a blob whose hash differs from the requested digest
    // throws and is never stored.
    try (TempBlob tempBlob = content().blobs().ingest(content, HASH_ALGORITHMS)) {
      maybeValidateOnDigest(matcherState(context), tempBlob);
      return content().put(assetPath(name), tempBlob, content, assetKind, attributes);
    }
  }

  /**
   * A tag in the path selects the tag asset, otherwise the digest asset; on a cache hit for a
   * client preferring schema 2 with foreign layer caching on, the manifest's foreign layer URLs
   * are recorded again.
   */
  private Content getManifest(final Context context) throws IOException {
    TokenMatcher.State state = matcherState(context);
    String name = requireName(state);
    String tag = V2Handlers.tag(state);
    V2Manifest.SchemaVersion schemaVersion = detectClientSchemaVersionPreference(context);
    Content manifest;
    if (tag != null) {
      manifest = content().get(assetPath(tagName(name, tag))).orElse(null);
    }
    else {
      manifest = content().get(assetPath(manifestName(name, requireDigest(state)))).orElse(null);
    }

    if (manifest != null) {
      if (schemaVersion == V2Manifest.SchemaVersion.Schema2 && isTrue(config.cacheForeignLayers)) {
        identifyForeignLayers(manifest);
      }
    }

    return manifest;
  }

  private Content putManifest(final Context context, final Content content) throws IOException {
    String tag = V2Handlers.tag(matcherState(context));
    // An empty tag counts as no tag, so the manifest is stored by the digest in the path.
    if (!Strings.isNullOrEmpty(tag)) {
      return putManifestByTag(requireName(matcherState(context)), tag, context, content);
    }
    return putManifestByDigest(requireName(matcherState(context)), requireDigest(matcherState(context)), content);
  }

  private Content putManifestByDigest(String name, final DockerDigest digest, final Content content) throws IOException {
    // The content type falls back to application/json when the remote sent none, and the blob is
    // ingested with that type.
    String contentType = content.getContentType() != null ? content.getContentType() : "application/json";
    try (TempBlob manifestContent = content().blobs().ingest(content.openInputStream(), contentType, HASH_ALGORITHMS)) {
      return doPutManifestByDigest(name, digest, manifestContent, content);
    }
  }

  private Content doPutManifestByDigest(final String name,
                                        final DockerDigest digest,
                                        final TempBlob manifestContent,
                                        final Content content) throws IOException {
    // The digest is computed from the manifest body and, when verification is on, must equal the
    // expected one; the manifest is stored under the computed digest either way.
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    if (verifyManifestDigest && !manifestDigest.equals(digest)) {
      throw new V2Exception.DigestInvalidByMismatch();
    }
    return content().putManifestByDigest(name, manifestDigest, manifestContent, content);
  }

  /**
   * Stores the manifest twice, first by digest and then as a tag pointing at that digest; if
   * fetchTagDigestByContentDigest returns a refetched digest that differs from this body's digest,
   * doPutManifestByDigest throws while verification is on.
   */
  private Content putManifestByTag(String name,
                                   String tag,
                                   final Context context,
                                   final Content content) throws IOException {
    String contentType = content.getContentType() != null ? content.getContentType() : "application/json";
    try (TempBlob manifestContent = content().blobs().ingest(content.openInputStream(), contentType, HASH_ALGORITHMS)) {
      DockerDigest manifestDigest = fetchTagDigestByContentDigest(context, tag, content.getAttributes(), manifestContent);
      doPutManifestByDigest(name, manifestDigest, manifestContent, content);
      return doPutManifestByTag(name, tag, manifestDigest, manifestContent, content);
    }
  }

  private Content doPutManifestByTag(final String name,
                                     final String tag,
                                     final DockerDigest manifestDigest,
                                     final TempBlob manifestContent,
                                     final Content content) {
    return content().putManifestByTag(name, tag, manifestDigest, manifestContent, content);
  }

  /**
   * Chooses the tag's digest in up to three steps: the computed digest if verification is off, the
   * computed digest if a header agrees with it, otherwise the digest of the manifest fetched again
   * by the computed digest.
   */
  private DockerDigest fetchTagDigestByContentDigest(final Context context,
                                                     final String tag,
                                                     final AttributesMap contentAttributes,
                                                     final TempBlob manifestContent) throws IOException {
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);

    // If we are configured not to verify the digest assume that the calculated digest is the one to use.
    if (!verifyManifestDigest) {
      log.debug("Manifest Content Digest verification is disabled, using calculated digest as representing valid content.");
      return manifestDigest;
    }

    // Accept the calculated digest if it matches the digest from the Docker-Content-Digest or ETag header.
    if (headerDigestMatched(manifestDigest, context, contentAttributes)) {
      return manifestDigest;
    }

    // Neither header matched, so fetch the manifest from the remote by its calculated digest and use the digest of
    // what comes back.
    log.debug("Unable to get digest of tag {} by response header Docker-Content-Digest or ETag. Calculating digest from remote fetch.", tag);
    try {
      // The second request goes to the same manifest path with the tag replaced by the computed
      // digest.
      Content contentByHash = fetch(urlToRemoteManifestDigest(context, tag, manifestDigest), context, null);
      try (TempBlob manifestContentByHash = content().blobs().ingest(contentByHash, HASH_ALGORITHMS)) {
        return v2ManifestUtil.manifestDigest(manifestContentByHash);
      }
    }
    catch (V2Exception e) {
      // A 404 means the remote has no manifest with the computed digest, which is reported as a
      // digest mismatch; other V2 errors propagate unchanged.
      if (e.getHttpCode() == HttpStatus.SC_NOT_FOUND) {
        log.error("Could not fetch the tag {} by its digest {}", tag, manifestDigest, e);
        throw new V2Exception.DigestInvalidByMismatch();
      }
      throw e;
    }
  }

  /**
   * A new auth context is built for each outbound request, and both token lookups are passed back
   * to this facet with the current config and repository.
   */
  private HttpContext prepareTokenAuthentication(final Context context) {
    return new DockerAuthHttpClientContext(getRemoteUrl()) {
      @Override
      protected String retrieveToken() throws AuthenticationException {
        return DockerProxyFacetImpl.this.retrieveToken(context, DockerProxyFacetImpl.this.config,
            DockerProxyFacetImpl.this.getRepository());
      }
      @Override
      protected String retrieveBearerToken(final String realm, final String service, final String scope)
              throws AuthenticationException {
        return DockerProxyFacetImpl.this.retrieveBearerToken(realm, service, scope,
            DockerProxyFacetImpl.this.getRepository(), DockerProxyFacetImpl.this.log);
      }
    };
  }


  /**
   * True only for the HUB index type.
   */
  public boolean shouldIncludeLibraryNamespace() {
    return config.indexType.equals(Config.IndexType.HUB);
  }

  /**
   * Post-processes manifests that have matcher state, whether cached or just fetched; unlike
   * getManifest, foreign layers are recorded here whatever schema the client prefers.
   */
  @Override
  protected Content doGet(final Context context, @Nullable final Content staleContent) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    Content content = super.doGet(context, staleContent);

    if (content != null && context.getAttributes().contains(TokenMatcher.State.class)
        && assetKind.equals(AssetKind.MANIFEST)) {
      TokenMatcher.State state = context.getAttributes().require(TokenMatcher.State.class);
      String name = requireName(state);
      String tag = V2Handlers.tag(state);

      V2Manifest.SchemaVersion schemaVersion = detectClientSchemaVersionPreference(context);

      if (isTrue(config.cacheForeignLayers)) {
        identifyForeignLayers(content);
      }

      // Downgrade happens only when v2ManifestUtil decides the client's preferred schema calls for
      // it.
      if (v2ManifestUtil.shouldDowngrade(content, name, schemaVersion)) {
        log.debug("Performing downgrade of content to schemaVersion = 1 for {}", name);

        DockerDigest configDigest = v2ManifestUtil.findConfigDigest(content, name);

        // ensure that a remote fetch of the configuration file was successful
        String path = DockerFacetUtils.blobAssetRequest(configDigest, name);
        Request getRequest = new Request.Builder().action("GET")
                .path(path)
                .build();
        // The catch also receives the BlobNotFound thrown inside the try, so any failure reaches
        // the caller as BlobNotFound for the config digest.
        try {
          Response response = getRepository().facet(ViewFacet.class).dispatch(getRequest);
          if (!response.getStatus().isSuccessful()) {
            log.error("Manifest configuration file download failed: {}", response.getStatus());
            throw new V2Exception.BlobNotFound(configDigest);
          }
        }
        catch (Exception e) {
          log.error("Failed to retrieve configuration file from remote on path: {}", path, e);
          throw new V2Exception.BlobNotFound(configDigest);
        }

        // The downgraded form is returned in place of the stored manifest.
        return v2ManifestUtil.mayDowngrade(content, name, tag, schemaVersion, getRepository());
      }
    }

    return content;
  }

  /**
   * Look through the layers for any 'foreign layers' that need to be cached.
   */
  private void identifyForeignLayers(final Content manifestContent) throws IOException {
    log.debug("Proxy configured to cache foreign layers");
    // The manifest is read through a stream supplier, so it can be opened without consuming the
    // Content.
    V2Manifest manifest = v2ManifestUtil.readManifest(manifestContent::openInputStream, "manifest", manifestContent.getContentType());

    // Only layers with the foreign layer media type and a URL list are recorded; a failure for one
    // layer is logged and the remaining layers are still processed.
    manifest.getLayers()
            .stream()
            .filter(layer -> Objects.equals(layer.getMediaType(), V2ContentTypes.V2_BLOB_IMAGE_FOREIGN_LAYER))
            .filter(layer -> layer.getUrls() != null)
            .forEach(layer -> {
                   DockerDigest digest = DockerDigest.parse(layer.getDigest());

                   log.debug("Storing foreign layer digest: {} with URLs: {}", digest, layer.getUrls());
                   try {
                     content().updateForeignLayerUrls(digest.toString(), filterForeignLayerUrls(layer.getUrls()));
                   }
                   catch (Exception e) {
                     log.error("Unable to store foreign layer URL information for digest: {}", digest, e);
                   }
                 }
            );
  }

  private List<String> filterForeignLayerUrls(final List<String> urls) {
    if (config.foreignLayerUrlWhitelist != null && !config.foreignLayerUrlWhitelist.isEmpty()) {
      List<String> filtered = Lists.newArrayList();
      urls.forEach(url -> {
        if (config.foreignLayerUrlWhitelist.stream().anyMatch(url::matches)) {
          filtered.add(url);
        }
        else {
          log.warn("URL '{}' has been found as a foreign layer URL, but does not match any configured whitelist " +
                  "patterns for Foreign Layer Caching on repository: {}", url, getRepository().getName());
        }
      });
      return filtered;
    }
    else {
      log.warn("Repository: {} is configured to cache foreign layers, but URL whitelist has no values; NXRM will not " +
              "be able to cache any foreign layers", getRepository());
      return Collections.emptyList();
    }
  }

  /**
   * Compares the hex digest from the path with the blob's hash under the same algorithm; the check
   * is skipped when verification is off or either token is missing.
   */
  private void maybeValidateOnDigest(final TokenMatcher.State state, final TempBlob tempBlob) {
    Map<String, String> tokens = state.getTokens();
    String requiredAlg = tokens.get("digestAlg");
    String requiredDigest = tokens.get("digestHex");
    if (verifyManifestDigest && Objects.nonNull(requiredAlg) && Objects.nonNull(requiredDigest) &&
        !requiredDigest.equals(getDigest(requiredAlg, tempBlob))) {
      throw new V2Exception.DigestInvalidByMismatch();
    }
  }

  /**
   * An unknown algorithm name, or one HASH_ALGORITHMS did not compute during ingest, is reported
   * as a digest mismatch, not as a separate error.
   */
  private String getDigest(final String algorithm, final TempBlob tempBlob) {
    HashAlgorithm hashAlgorithm = HashAlgorithm.getHashAlgorithm(algorithm)
        .orElseThrow(V2Exception.DigestInvalidByMismatch::new);
    return Optional.ofNullable(tempBlob.getHashes().get(hashAlgorithm))
        .orElseThrow(V2Exception.DigestInvalidByMismatch::new)
        .toString();
  }

  /**
   * Replaces the tag at the end of the path with the digest, e.g. /v2/lib/app/manifests/latest
   * with tag latest becomes v2/lib/app/manifests/sha256:abc; lastIndexOf keeps an earlier
   * occurrence of the tag in the name from being cut.
   */
  private String urlToRemoteManifestDigest(final Context context, final String tag, final DockerDigest manifestDigest) {
    String requestPath = context.getRequest().getPath();
    int startIndex = requestPath.startsWith("/") ? 1 : 0;
    return requestPath.substring(startIndex, requestPath.lastIndexOf(tag)) + manifestDigest.toString();
  }

  /**
   * The Docker-Content-Digest value saved by createContent is checked first, then the etag
   * attribute of the content; either one parsing to the computed digest is enough.
   */
  private boolean headerDigestMatched(final DockerDigest manifestDigest,
                                      final Context context,
                                      final AttributesMap contentAttributes) {
    String dockerContentDigest = context.getAttributes().get("Docker-Content-Digest", String.class);
    if (Objects.nonNull(dockerContentDigest) && manifestDigest.equals(DockerDigest.parse(dockerContentDigest))) {
      return true;
    }
    String eTag = contentAttributes.get("etag", String.class);
    if (Objects.nonNull(eTag) && manifestDigest.equals(DockerDigest.parse(eTag))) {
      return true;
    }

    return false;
  }

  /**
   * Looked up on every call, not cached in a field.
   */
  private DockerContentFacet content() {
    return getRepository().facet(DockerContentFacet.class);
  }
}
