/*
 * Caches content from a remote Docker registry for a proxy repository. The proxy base class drives
 * it: getCachedContent looks up a stored asset, execute fetches from the remote, and store
 * persists the response. Each of these switches on the AssetKind attribute of the request context,
 * and asset names are built from the tokens of the matched route. Manifests fetched by tag are
 * stored twice: once under their computed digest and once under the tag. V1 tag, ancestry and
 * layer documents also update tag components. The config field is read in doConfigure and used by
 * request handling. doGet records whitelisted foreign-layer URLs, which later blob fetches use,
 * and can downgrade manifests for clients that prefer schema 1.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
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
import java.util.function.Consumer;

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
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.ConfigurationFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerAttributes;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerForeignLayerSource;
import org.sonatype.nexus.repository.docker.internal.DockerProxyFacet;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V1Handlers;
import org.sonatype.nexus.repository.docker.internal.V2ContentTypes;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Handlers;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.auth.DockerAuthHttpClientContext;
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreBlob;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.transaction.UnitOfWork;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

/**
 * Docker implementation of {@link DockerProxyFacet}.
 */
@Named
public class DockerProxyFacetImpl
    extends ProxyFacetSupport
    implements DockerProxyFacet
{
  /**
   * Computes manifest digests, reads manifests, finds config digests and decides on and performs
   * the schema 1 downgrade.
   */
  private final V2ManifestUtil v2ManifestUtil;

  /**
   * Maps a blob digest string to foreign-layer URLs. identifyForeignLayers writes to it when a
   * manifest is served, and executeBlobRequest reads from it when that blob is later requested.
   */
  private final DockerForeignLayerSource foreignLayerSource;

  private final ConstraintViolationFactory constraintViolationFactory;

  /**
   * When false, the manifest digest check, the blob digest check and the remote re-fetch in
   * fetchTagDigestByContentDigest are all skipped.
   */
  private boolean verifyManifestDigest;

  /**
   * The dockerProxy configuration section, assigned in doConfigure. Every request path
   * dereferences it.
   */
  private Config config;

  /**
   * The digest verification flag comes from the nexus.docker.proxy.verifyManifestDigest property
   * and defaults to true when the property is unset.
   */
  @Inject
  public DockerProxyFacetImpl(
      final V2ManifestUtil v2ManifestUtil,
      final DockerForeignLayerSource foreignLayerSource,
      final ConstraintViolationFactory constraintViolationFactory,
      @Named("${nexus.docker.proxy.verifyManifestDigest:-true}") final boolean verifyManifestDigest)
  {
    this.v2ManifestUtil = v2ManifestUtil;
    // Rejects a missing collaborator at construction rather than on the first request that needs
    // it.
    this.foreignLayerSource = Objects.requireNonNull(foreignLayerSource);
    this.constraintViolationFactory = Objects.requireNonNull(constraintViolationFactory);
    this.verifyManifestDigest = verifyManifestDigest;
  }

  @Override
  protected void doValidate(final Configuration configuration) throws Exception {
    // Base validation runs first, so the dockerProxy section is only checked against an otherwise
    // valid configuration.
    super.doValidate(configuration);
    facet(ConfigurationFacet.class).validateSection(configuration, "dockerProxy", Config.class);
    // Whitelist patterns are validated before moveUIWhitelistPatterns is called, so that call
    // operates on patterns that have already been checked.
    validateWhitelistPatterns(configuration, constraintViolationFactory, log);
    moveUIWhitelistPatterns(configuration);
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    super.doConfigure(configuration);
    config = facet(ConfigurationFacet.class).readSection(configuration, "dockerProxy", Config.class);
    // URI.resolve replaces the last path segment unless the base ends in a slash. With a base path
    // "/v1", resolving "search" gives "/search"; after normalising the base to "/v1/", it gives
    // "/v1/search".
    if (config.indexUrl != null && !config.indexUrl.getPath().endsWith("/")) {
      config.indexUrl = config.indexUrl.resolve(config.indexUrl.getPath() + "/");
    }
    log.debug("Config: {}", config);
  }

  @Override
  protected Content getCachedContent(final Context context) throws IOException {
    // require throws if the router did not set an AssetKind attribute, so every request reaching
    // this facet must carry one.
    final AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    switch (assetKind) {
      case IMAGES:
        // Each case derives the stored asset name from the route tokens. getAsset returns null
        // when nothing is stored, and the base class then goes to the remote.
        return getAsset(DockerFacetUtils.v1imagesIndexName(V1Handlers.name(V2Handlers.matcherState(context))));
      case TAGS:
        return getAsset(DockerFacetUtils.v1tagsName(V1Handlers.name(V2Handlers.matcherState(context))));
      case TAG:
        return getAsset(DockerFacetUtils.v1tagName(V1Handlers.name(V2Handlers.matcherState(context)), V1Handlers.tag(V2Handlers.matcherState(context))));
      case LAYER_METADATA:
        return getAsset(DockerFacetUtils.v1layerMetadataName(V1Handlers.layerId(V2Handlers.matcherState(context))));
      case LAYER_CONTENT:
        return getAsset(DockerFacetUtils.v1layerContentName(V1Handlers.layerId(V2Handlers.matcherState(context))));
      case LAYER_ANCESTRY:
        return getAsset(DockerFacetUtils.v1layerAncestryName(V1Handlers.layerId(V2Handlers.matcherState(context))));
      case SEARCH:
        // Search results are never served from storage; storeByAssetKind also leaves them unsaved,
        // so every search goes to the remote.
        return null;
      case MANIFEST:
        // Manifests are looked up by tag or by digest and may also trigger foreign-layer tracking,
        // so the lookup is delegated.
        return getManifest(context);
      case BLOB:
        return getAsset(DockerFacetUtils.blobName(V2Handlers.requireDigest(V2Handlers.matcherState(context))));
      case TAG_LIST:
        return getAsset(DockerFacetUtils.tagListName(V2Handlers.requireName(V2Handlers.matcherState(context))));
      case CATALOG:
        return getAsset(DockerFacetUtils.catalogName());
      default:
        // Reached only by an AssetKind value without a case here. A new kind needs a case in this
        // method and in storeByAssetKind.
        throw new IllegalStateException();
    }
  }

  @Override
  protected Content store(final Context context, final Content content) throws IOException {
    final AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    // Every stored asset is tagged with its kind's name under asset_kind. Cases that build their
    // own attribute maps set it themselves.
    final Map<String, Object> attributes = ImmutableMap.of("asset_kind", assetKind.name());

    try {
      return storeByAssetKind(context, content, assetKind, attributes);
    }
    catch (V1Exception e) {
      String remoteUrl = getRemoteUrl().toString();
      throw new V1Exception.InvalidResponseFromRemote(e, remoteUrl, context.getRequest().getPath());
    }
  }

  /**
   * Each case saves the content and returns what was read back from the saved asset, except
   * SEARCH, which returns the remote content untouched.
   */
  private Content storeByAssetKind(final Context context, final Content content, final AssetKind assetKind, final Map<String, Object> attributes) throws IOException {
    switch (assetKind) {
      case IMAGES:
        return putAsset(DockerFacetUtils.v1imagesIndexName(V1Handlers.name(V2Handlers.matcherState(context))), content, attributes);
      case TAGS:
        // Besides storing the tags document, putTags writes one tag asset and component per listed
        // tag.
        return putTags(V1Handlers.name(V2Handlers.matcherState(context)), content);
      case TAG:
        return putTag(V1Handlers.name(V2Handlers.matcherState(context)), V1Handlers.tag(V2Handlers.matcherState(context)), content);
      case LAYER_METADATA:
        return putLayerMetadata(V1Handlers.layerId(V2Handlers.matcherState(context)), content);
      case LAYER_CONTENT:
        // The layerId attribute is added to the shared attributes so the layer content asset
        // carries the id it was fetched under.
        final String layerId = V1Handlers.layerId(V2Handlers.matcherState(context));
        return putAsset(DockerFacetUtils.v1layerContentName(layerId), content, ImmutableMap.<String, Object>builder()
            .putAll(attributes)
            .put("layerId", layerId)
            .build());
      case LAYER_ANCESTRY:
        return putAncestry(V1Handlers.name(V2Handlers.matcherState(context)), V1Handlers.layerId(V2Handlers.matcherState(context)), content);
      case SEARCH:
        return content;
      case MANIFEST:
        return putManifest(context, content);
      case BLOB:
        // Called only for the checks it performs on the name token; its return value is discarded.
        V2Handlers.requireName(V2Handlers.matcherState(context), false);
        // The blob's hash is compared with the digest in the request path before the asset is
        // written, so a mismatching body is never stored.
        return putAssetValidatedOnDigest(DockerFacetUtils.blobName(V2Handlers.requireDigest(V2Handlers.matcherState(context))), context, content, attributes);
      case TAG_LIST:
        return putAsset(DockerFacetUtils.tagListName(V2Handlers.requireName(V2Handlers.matcherState(context))), content, attributes);
      case CATALOG:
        return putAsset(DockerFacetUtils.catalogName(), content, attributes);
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  protected CacheController getCacheController(@Nonnull final Context context) {
    final AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    // Selects the cache controller by the kind's cache type, so different asset kinds can be
    // judged fresh or stale by different controllers.
    return cacheControllerHolder.require(assetKind.getCacheType());
  }

  @Override
  protected void indicateVerified(Context context, Content content, CacheInfo cacheInfo) throws IOException {
    // Only the cache metadata of the existing asset is refreshed; the blob is not rewritten.
    setCacheInfo(content, cacheInfo);
  }

  /**
   * Returns the request path minus its leading character, so it resolves relative to the remote or
   * index URI rather than replacing that URI's path.
   */
  @Override
  protected String getUrl(@Nonnull final Context context) {
    String url = context.getRequest().getPath();

    final AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    if (AssetKind.SEARCH == assetKind) {
      final Parameters parameters = context.getRequest().getParameters();
      if (!parameters.isEmpty()) {
        // Search parameters are appended as key=value pairs joined by "&" in the order Parameters
        // iterates. For example, path "/v1/search" with q=busybox and n=25 becomes
        // "v1/search?q=busybox&n=25".
        url += "?" + Joiner.on("&").join(Iterables.transform(parameters, new Function<Map.Entry<String, String>, String>()
        {
          @Override
          @Nullable
          public String apply(final Map.Entry<String, String> input) {
            return input.getKey() + "=" + input.getValue();
          }
        }));
      }
    }

    // Expects the request path to start with "/". A path of "/v2/_catalog" yields "v2/_catalog".
    return url.substring(1);
  }

  /**
   * Mutates and returns the same request object the base class passed in, which is why execute can
   * check the status against either reference.
   */
  private HttpRequestBase prepareRequest(final HttpContext tokenContext,
                                         final Context context,
                                         final HttpRequestBase getRequest,
                                         final AssetKind assetKind)
  {
    if (AssetKind.IMAGES == assetKind) {
      // V1 image index and search requests go to the configured index URI, not to the remote
      // registry URL.
      getRequest.setURI(getIndexUri(config).resolve(getUrl(context)));
      // Sends X-Docker-Token: true, the header the V1 index protocol uses to request a token in
      // its response.
      getRequest.addHeader("X-Docker-Token", Boolean.TRUE.toString());
      if (config.indexType != Config.IndexType.REGISTRY) {
        // The trust store attribute is set only for non-REGISTRY index types, and a null
        // useTrustStoreForIndexAccess counts as false.
        tokenContext.setAttribute("nexus.httpclient.ssl.trustStore", isTrue(config.useTrustStoreForIndexAccess));
      }
    }
    else if (AssetKind.SEARCH == assetKind) {
      getRequest.setURI(getIndexUri(config).resolve(getUrl(context)));
    }
    else if (AssetKind.MANIFEST == assetKind) {
      // Indicate that the original manifest schema format is acceptable
      getRequest.addHeader("Accept", V2ContentTypes.V2_MANIFEST_SCHEMA_2);
      // All five manifest media types are offered so that the remote can answer with any format
      // this facet can store.
      getRequest.addHeader("Accept", V2ContentTypes.V2_MANIFEST_SCHEMA_1_SIGNED);
      getRequest.addHeader("Accept", V2ContentTypes.V2_MANIFEST_SCHEMA_1);
      getRequest.addHeader("Accept", "application/json");
      getRequest.addHeader("Accept", V2ContentTypes.V2_MANIFEST_LIST_SCHEMA_2);

      // The client's own Accept values are appended after the fixed list. A missing header counts
      // as empty, and a value already in the list is sent twice.
      List<String> clientAcceptHeaders =
          Optional.ofNullable(context.getRequest().getHeaders().getAll("Accept")).orElse(Collections.emptyList());
      clientAcceptHeaders.forEach((String clientAcceptHeader) -> getRequest.addHeader("Accept", clientAcceptHeader));
    }

    return getRequest;
  }

  @Override
  protected HttpResponse execute(final Context context,
                                 final HttpClient httpClient,
                                 final HttpRequestBase request) throws IOException
  {
    // A fresh authentication context is built per call, so token lookups use this request's
    // context and the current config.
    HttpContext tokenContext = prepareTokenAuthentication(context);

    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    HttpRequestBase httpRequest = prepareRequest(tokenContext, context, request, assetKind);

    // When this helper returns a response, it is returned at once and the status check below is
    // skipped.
    HttpResponse httpResponse = DockerFacetUtils.maybeExecuteConditionalHead(httpRequest, httpClient, tokenContext);
    if (httpResponse != null) {
      return httpResponse;
    }

    HttpResponse response;
    // Blob requests may be redirected to recorded foreign-layer URLs; other kinds go straight to
    // the remote.
    if (AssetKind.BLOB == assetKind) {
      response = executeBlobRequest(context, httpClient, tokenContext, httpRequest);
    }
    else {
      response = httpClient.execute(httpRequest, tokenContext);
    }

    // request and httpRequest are the same object, because prepareRequest returns its argument.
    DockerFacetUtils.checkResponseStatus(context, assetKind, request, response);
    return response;
  }

  private HttpResponse executeBlobRequest(
      final Context context,
      final HttpClient client,
      final HttpContext httpContext,
      final HttpRequestBase request)
      throws IOException
  {
    TokenMatcher.State state = V2Handlers.matcherState(context);
    // Rebuilds the digest as algorithm, colon, hex. The tokens "sha256" and "ab12" give
    // "sha256:ab12", the key under which identifyForeignLayers stored the URLs.
    String digest = state.getTokens().get("digestAlg") + ":" + state.getTokens().get("digestHex");

    List<String> foreignLayerUrls = foreignLayerSource.getForeignLayerUrls(digest);
    // Foreign URLs are used only when some were recorded for this digest and cacheForeignLayers is
    // true. A null flag counts as false.
    if (foreignLayerUrls != null && isTrue(config.cacheForeignLayers)) {
      return DockerFacetUtils.executeForeignLayerRequest(foreignLayerUrls, digest, client, httpContext, request);
    }
    else {
      return client.execute(request, httpContext);
    }
  }

  @Override
  protected Content createContent(final Context context, final HttpResponse httpResponse) {
    // Copies the Docker-Content-Digest response header into the context attributes before the
    // content is built, so headerDigestMatched can later compare against it.
    DockerFacetUtils.setAttributeFromHeader(context, httpResponse, "Docker-Content-Digest");

    return super.createContent(context, httpResponse);
  }

  /**
   * Runs in a touch-blob transaction and returns null when no asset of that name exists in the
   * repository's bucket.
   */
  @Nullable
  @TransactionalTouchBlob
  protected Content getAsset(final String name) {
    StorageTx tx = UnitOfWork.currentTx();

    Asset asset = DockerFacetDatabaseUtils.findAsset(tx, tx.findBucket(getRepository()), name);
    if (asset == null) {
      return null;
    }
    // requireBlob throws if the asset exists but its blob does not.
    return DockerFacetDatabaseUtils.toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  private Content putAsset(final String name, final Content content, final Map<String, Object> attributes) throws IOException {
    // Stores with a hook that does nothing.
    return putAsset(name, content, attributes, tempBlob -> {});
  }

  private Content putAsset(
      final String name,
      final Content content,
      final Map<String, Object> attributes,
      final Consumer<TempBlob> beforePutAsset) throws IOException
  {
    StorageFacet storageFacet = facet(StorageFacet.class);
    // The temp blob is hashed with the storage hash algorithms while it is written, and
    // try-with-resources releases it after the asset is saved.
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // The hook runs before the transaction. If it throws, doPutAsset is never called and nothing
      // is stored.
      beforePutAsset.accept(tempBlob);
      return doPutAsset(name, tempBlob, content, attributes);
    }
  }

  private Content putAssetValidatedOnDigest(
      final String name,
      final Context context,
      final Content content,
      final Map<String, Object> attributes) throws IOException
  {
    // The hook checks the temp blob's hash against the digest tokens of the route.
    return putAsset(name, content, attributes, tempBlob -> {
      maybeValidateOnDigest(V2Handlers.matcherState(context), tempBlob);
    });
  }

  @TransactionalStoreBlob
  protected Content doPutAsset(
      final String name,
      final TempBlob blobContent,
      final Payload payload,
      final Map<String, Object> attributes)
      throws IOException
  {
    // Finds the asset by name or creates a component-less one, copies the attributes over its
    // format attributes and saves the blob with it.
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    Asset asset = DockerFacetDatabaseUtils.findAsset(tx, bucket, name);
    if (asset == null) {
      asset = tx.createAsset(bucket, getRepository().getFormat());
      asset.name(name);
    }
    // Given keys overwrite existing values while other existing attributes are kept; null
    // attributes leave them all unchanged.
    if (attributes != null) {
      AttributesMap formatAttributes = asset.formatAttributes();
      for (Map.Entry<String, Object> entry : attributes.entrySet()) {
        formatAttributes.set(entry.getKey(), entry.getValue());
      }
    }
    return DockerFacetDatabaseUtils.saveAsset(tx, asset, blobContent, payload);
  }

  /**
   * Each tag in the V1 tags document is stored as its own tag asset first. The whole document is
   * then stored as the tags asset with kind TAGS.
   */
  private Content putTags(final String name, final Content content) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // The map goes from tag to layer id. Each entry is written in its own transaction before the
      // whole document is stored.
      Map<String, String> tags = DockerFacetUtils.readTags(tempBlob);
      for (Map.Entry<String, String> tag : tags.entrySet()) {
        doPutLayerIdJson(name, tag);
      }
      Map<String, Object> attributes = ImmutableMap.of("asset_kind", AssetKind.TAGS.name());
      // The same temp blob that was parsed above is stored as the full tags document.
      return doPutAsset(DockerFacetUtils.v1tagsName(name), tempBlob, content, attributes);
    }
  }

  private void doPutLayerIdJson(final String name, final Map.Entry<String, String> tag) throws IOException {
    // Wraps the layer id in double quotes to make a JSON string, so layer id abc becomes the text
    // "abc", which doPutTag's readLayerId reads back.
    String layerIdJson = '"' + tag.getValue() + '"';
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (InputStream in = new ByteArrayInputStream(layerIdJson.getBytes(StandardCharsets.UTF_8));
         TempBlob tempBlob = storageFacet.createTempBlob(in, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // The quoted id is stored as an application/json payload, matching the body of a single-tag
      // response.
      Payload body = new Content(new StringPayload(layerIdJson, "application/json"));
      doPutTag(name, tag.getKey(), tempBlob, body);
    }
  }

  private Content putTag(final String name, final String tag, final Content content) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    // A single-tag response body is stored as the tag's asset; doPutTag parses the layer id from
    // it.
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      return doPutTag(name, tag, tempBlob, content);
    }
  }

  @TransactionalStoreBlob
  protected Content doPutTag(
      final String name,
      final String tag,
      final TempBlob tagContent,
      final Payload payload)
      throws IOException
  {
    // Updates the tag component and its asset in one transaction, so both carry the same layerId.
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    String tagAssetName = DockerFacetUtils.v1tagName(name, tag);

    Component tagComponent = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx, bucket, getRepository(), name, tag);
    String layerId = DockerFacetUtils.readLayerId(tagContent);
    tagComponent.formatAttributes().set("layerId", layerId);
    // The component is saved before the asset is created under it.
    tx.saveComponent(tagComponent);

    Asset tagAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, tagAssetName);
    if (tagAsset == null) {
      // A new tag asset is linked to the tag component and gets asset_kind TAG. An existing asset
      // keeps its attributes apart from layerId.
      tagAsset = tx.createAsset(bucket, tagComponent);
      tagAsset.name(tagAssetName);
      tagAsset.formatAttributes().set("asset_kind", AssetKind.TAG.name());
    }

    tagAsset.formatAttributes().set("layerId", layerId);

    return DockerFacetDatabaseUtils.saveAsset(tx, tagAsset, tagContent, payload);
  }

  /**
   * Runs in a touch-metadata transaction. When the content has no stored asset, it logs and
   * returns without error.
   */
  @TransactionalTouchMetadata
  public void setCacheInfo(Content content, CacheInfo cacheInfo) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = Content.findAsset(tx, tx.findBucket(getRepository()), content);
    if (asset == null) {
      log.debug("Attempting to set cache info for non-existent docker asset {}", content.getAttributes().require(Asset.class));
      return;
    }
    log.debug("Updating cacheInfo of {} to {}", asset, cacheInfo);
    // Writes the cache info onto the asset and then saves it, so the freshness data survives the
    // transaction.
    CacheInfo.applyToAsset(asset, cacheInfo);
    tx.saveAsset(asset);
  }

  private Content putAncestry(final String name, final String layerId, final Content content) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // Parses the ancestry list, copies it onto the matching tag components, then stores the
      // document under the layer's ancestry name.
      List<String> ancestry = DockerFacetUtils.readAncestry(tempBlob);
      doPutAncestry(name, layerId, ancestry);
      // Both layerId and asset_kind are set explicitly, because this path bypasses the attribute
      // map built in store.
      Map<String, Object> attributes = new HashMap<>();
      attributes.put("layerId", layerId);
      attributes.put("asset_kind", AssetKind.LAYER_ANCESTRY.name());
      return doPutAsset(DockerFacetUtils.v1layerAncestryName(layerId), tempBlob, content, attributes);
    }
  }

  @TransactionalStoreMetadata
  protected void doPutAncestry(final String name, final String layerId, final List<String> ancestry) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    String format = getRepository().getFormat().getValue();

    Iterable<Component> tagComponents = tx.findComponents(
        Query.builder().where("name").eq(name).and("attributes." + format + "." + "layerId").eq(layerId)
            .build(),
        Collections.singletonList(getRepository())
    );

    for (Component tagComponent : tagComponents) {
      AttributesMap formatAttributes = tagComponent.formatAttributes();
      List<String> currentAncestry = formatAttributes.get("layerAncestry", DockerAttributes.T_LAYER_ANCESTRY);
      // Saves a component only when its stored ancestry is missing or different, so repeated
      // fetches of the same ancestry write nothing.
      if (currentAncestry == null || !currentAncestry.equals(ancestry)) {
        formatAttributes.set("layerAncestry", ancestry);
        tx.saveComponent(tagComponent);
      }
    }
  }

  private Content putLayerMetadata(final String layerId, final Content content) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // A HashMap is used because the parent read from the metadata may be null, which
      // ImmutableMap would reject.
      Map<String, Object> attributes = new HashMap<>();
      attributes.put("layerId", layerId);
      Map<String, Object> layerMetadata = DockerFacetUtils.readLayerMetadata(tempBlob);
      // The parent layer id from the metadata document is kept as an asset attribute next to the
      // layer's own id.
      attributes.put("parent", layerMetadata.get("parent"));
      attributes.put("asset_kind", AssetKind.LAYER_METADATA.name());
      return doPutAsset(DockerFacetUtils.v1layerMetadataName(layerId), tempBlob, content, attributes);
    }
  }

  private Content getManifest(final Context context) throws IOException {
    TokenMatcher.State state = V2Handlers.matcherState(context);
    String name = V2Handlers.requireName(state);
    String tag = V2Handlers.tag(state);
    V2Manifest.SchemaVersion schemaVersion = V2Handlers.detectClientSchemaVersionPreference(context);
    Content manifest;
    // A tag in the route means lookup by tag name. Otherwise the digest token is required and the
    // lookup is by digest.
    if (tag != null) {
      manifest = getAsset(DockerFacetUtils.tagName(name, tag));
    }
    else {
      manifest = getAsset(DockerFacetUtils.manifestName(name, V2Handlers.requireDigest(state)));
    }

    // Foreign layers are recorded from a cached manifest only when it was found, the client
    // prefers Schema2 and cacheForeignLayers is true.
    if (manifest != null && schemaVersion == V2Manifest.SchemaVersion.Schema2 &&
        isTrue(config.cacheForeignLayers)) {
      identifyForeignLayers(manifest);
    }

    return manifest;
  }

  private Content putManifest(final Context context, final Content content) throws IOException {
    String tag = V2Handlers.tag(V2Handlers.matcherState(context));
    // A null or empty tag routes to storage by digest, which requires the digest token.
    if (!Strings.isNullOrEmpty(tag)) {
      return putManifestByTag(V2Handlers.requireName(V2Handlers.matcherState(context)), tag, context, content);
    }
    return putManifestByDigest(V2Handlers.requireName(V2Handlers.matcherState(context)), V2Handlers.requireDigest(V2Handlers.matcherState(context)), content.getAttributes(), content);
  }

  private Content putManifestByTag(final String name,
                                   final String tag,
                                   final Context context,
                                   final Content content) throws IOException
  {
    final StorageFacet storageFacet = facet(StorageFacet.class);
    // One temp blob serves both writes: the digest is settled first, then the manifest is stored
    // under that digest and then under the tag, each in its own transaction.
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      DockerDigest fetchedManifestDigest = fetchTagDigestByContentDigest(context, tag, content.getAttributes(), tempBlob);
      doPutManifestByDigest(name, fetchedManifestDigest, content.getAttributes(), tempBlob, content.getContentType());
      return doPutManifestByTag(name, tag, context, content.getAttributes(), tempBlob, fetchedManifestDigest, content.getContentType());
    }
  }

  @TransactionalStoreBlob
  protected Content doPutManifestByTag(final String name,
                                       final String tag,
                                       final Context context,
                                       @Nullable final AttributesMap contentAttributes,
                                       final TempBlob manifestContent,
                                       final DockerDigest fetchedManifestDigest,
                                       @Nullable final String contentType) throws IOException
  {
    final StorageTx tx = UnitOfWork.currentTx();
    final Bucket bucket = tx.findBucket(getRepository());
    final Component tagComponent = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx, bucket, getRepository(), name, tag);
    // The tag asset is found or created with the settled digest, so the tag points at the same
    // manifest stored by digest.
    final Asset tagAsset = DockerFacetDatabaseUtils.getOrCreateTagAsset(tx, bucket, tagComponent, name, tag, fetchedManifestDigest);
    // ensure contentType is set if we were not given one
    final String contentTypeOrDefault = contentType != null ? contentType : "application/json";
    return DockerFacetDatabaseUtils.saveAsset(tx, tagAsset, manifestContent, fetchedManifestDigest, contentTypeOrDefault, contentAttributes);
  }

  private Content putManifestByDigest(final String name,
                                      final DockerDigest digest,
                                      @Nullable final AttributesMap contentAttributes,
                                      final Content content) throws IOException
  {
    final StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // The digest from the route is passed on as the expected digest for verification.
      return doPutManifestByDigest(name, digest, contentAttributes, tempBlob, content.getContentType());
    }
  }

  @TransactionalStoreBlob
  protected Content doPutManifestByDigest(final String name,
                                          final DockerDigest digest,
                                          @Nullable final AttributesMap contentAttributes,
                                          final TempBlob manifestContent,
                                          @Nullable final String contentType) throws IOException
  {
    final StorageTx tx = UnitOfWork.currentTx();
    final Bucket bucket = tx.findBucket(getRepository());
    // The digest is computed from the bytes. With verification on, a difference from the expected
    // digest aborts the store.
    DockerDigest contentDigest = v2ManifestUtil.manifestDigest(manifestContent);
    if (verifyManifestDigest && !contentDigest.equals(digest)) {
      throw new V2Exception.DigestInvalidByMismatch();
    }
    // The asset is keyed by the computed digest; with verification off, this can differ from the
    // digest that was requested.
    final Asset manifestAsset = DockerFacetDatabaseUtils.getOrCreateManifestAsset(tx, bucket, getRepository().getFormat(), name, contentDigest);
    // ensure contentType is set if we were not given one
    final String contentTypeOrDefault = contentType != null ? contentType : "application/json";
    return DockerFacetDatabaseUtils.saveAsset(tx, manifestAsset, manifestContent, contentDigest, contentTypeOrDefault, contentAttributes);
  }

  private HttpContext prepareTokenAuthentication(final Context context) {
    // The anonymous context delegates token lookups to this facet, passing this request's context,
    // the config and the repository.
    return new DockerAuthHttpClientContext(this.getRemoteUrl())
    {
      @Override
      protected String retrieveToken() throws AuthenticationException {
        return DockerProxyFacetImpl.this.retrieveToken(context, DockerProxyFacetImpl.this.config,
            DockerProxyFacetImpl.this.getRepository());
      }

      @Override
      protected String retrieveBearerToken(final String realm, final String service, final String scope)
          throws AuthenticationException
      {
        return DockerProxyFacetImpl.this.retrieveBearerToken(realm, service, scope,
            DockerProxyFacetImpl.this.getRepository(), DockerProxyFacetImpl.this.log);
      }
    };
  }

  public boolean shouldIncludeLibraryNamespace() {
    // True only for the HUB index type.
    return config.indexType.equals(Config.IndexType.HUB);
  }

  @Override
  protected Content doGet(final Context context, @Nullable final Content stale) throws IOException {
    AssetKind assetKind = context.getAttributes().require(AssetKind.class);
    // The base class serves from cache or the remote; the post-processing below applies only to a
    // non-null manifest whose context carries route state.
    Content content = super.doGet(context, stale);
    if (content != null) {
      if (context.getAttributes().contains(TokenMatcher.State.class) && assetKind.equals(AssetKind.MANIFEST)) {
        TokenMatcher.State state = context.getAttributes().require(TokenMatcher.State.class);
        String name = V2Handlers.requireName(state);
        String tag = V2Handlers.tag(state);
        V2Manifest.SchemaVersion clientPreference = V2Handlers.detectClientSchemaVersionPreference(context);
        // Unlike getManifest, this records foreign layers whatever schema the client prefers,
        // whenever cacheForeignLayers is true.
        if (isTrue(config.cacheForeignLayers)) {
          identifyForeignLayers(content);
        }
        // Before downgrading, the image config blob is requested through this repository so it is
        // fetched and available. Failure to get it ends the request with BlobNotFound for that
        // digest.
        if (v2ManifestUtil.shouldDowngrade(content, name, clientPreference)) {
          log.debug("Performing downgrade of content to schemaVersion = 1 for {}", name);
          DockerDigest configDigest = v2ManifestUtil.findConfigDigest(content, name);
          final String path = DockerFacetUtils.blobAssetRequest(configDigest, name);
          // An internal GET for the config blob's path, dispatched through the repository's
          // ViewFacet so it passes through the same handlers as a client request.
          final Request getRequest = new Request.Builder()
              .action("GET")
              .path(path)
              .build();
          try {
            final ViewFacet viewFacet = getRepository().facet(ViewFacet.class);
            Response response = viewFacet.dispatch(getRequest);
            if (!response.getStatus().isSuccessful()) {
              log.error("Manifest configuration file download failed: {}", response.getStatus());
              throw new V2Exception.BlobNotFound(configDigest);
            }
          }
          catch (Exception e) {
            // Any exception from the dispatch is logged with its path and turned into BlobNotFound
            // for the config digest.
            log.error("Failed to retrieve configuration file from remote on path: {}", path, e);
            throw new V2Exception.BlobNotFound(configDigest);
          }

          // The downgraded result is returned in place of the fetched manifest.
          return v2ManifestUtil.mayDowngrade(content, name, tag, clientPreference, getRepository());
        }
      }
    }

    return content;
  }

  /**
   * This method identifies foreign layers in a schema 2 image manifest. If the url is whitelisted in the configuration
   * the combination of digest and urls are stored so the layers can be cached later during layer pulls.
   *
   * @param manifestContent schema 2 image manifest
   */
  private void identifyForeignLayers(Content manifestContent) throws IOException {
    log.debug("Proxy configured to cache foreign layers");
    V2Manifest v2Manifest =
        v2ManifestUtil.readManifest(manifestContent::openInputStream, "manifest", manifestContent.getContentType());
    v2Manifest.getLayers().stream()
        .filter(layer -> Objects.equals(layer.getMediaType(), V2ContentTypes.V2_BLOB_IMAGE_FOREIGN_LAYER))
        .filter(layer -> layer.getUrls() != null)
        .forEach(layer -> {
          DockerDigest digest = DockerDigest.parse(layer.getDigest());
          log.debug("Storing foreign layer digest: {} with URLs: {}", digest, layer.getUrls());
          try {
            // The filtered list can be empty and is still stored for the digest.
            foreignLayerSource.updateForeignLayerUrls(digest.toString(), filterForeignLayerUrls(layer.getUrls()));
          }
          catch (Exception e) {
            log.error("Unable to store foreign layer URL information for digest: {}", digest, e);
          }
        });
  }

  private List<String> filterForeignLayerUrls(final List<String> urls) {
    // A null or empty whitelist logs a warning and yields an empty list, so no URL is ever kept.
    if (config.foreignLayerUrlWhitelist == null || config.foreignLayerUrlWhitelist.isEmpty()) {
      log.warn("Repository: {} is configured to cache foreign layers, but URL whitelist has no values; " +
          "NXRM will not be able to cache any foreign layers", getRepository());
      return Collections.emptyList();
    }

    List<String> filtered = Lists.newArrayList();
    urls.forEach(url -> {
      // String.matches needs the pattern to match the whole URL: pattern "a.*" keeps "abc", but
      // pattern "b" does not.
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

  private void maybeValidateOnDigest(final TokenMatcher.State state, final TempBlob tempBlob) {
    Map<String, String> tokens = state.getTokens();
    String requiredAlg = tokens.get("digestAlg");
    String requiredDigest = tokens.get("digestHex");
    // The check applies only when verification is on and the route carries both the algorithm and
    // the hex tokens.
    if (verifyManifestDigest &&
        Objects.nonNull(requiredAlg) && Objects.nonNull(requiredDigest)) {
      // The route's hex is compared as a string with the hash computed while writing the temp
      // blob.
      if (!requiredDigest.equals(getDigest(requiredAlg, tempBlob))) {
        throw new V2Exception.DigestInvalidByMismatch();
      }
    }
  }

  private String getDigest(final String algorithm, final TempBlob tempBlob) {
    // An unknown algorithm name, or one not among the hashes computed for the temp blob, is
    // reported as a digest mismatch.
    HashAlgorithm hashAlgorithm = HashAlgorithm.getHashAlgorithm(algorithm).orElseThrow(V2Exception.DigestInvalidByMismatch::new);
    return Optional.ofNullable(tempBlob.getHashes().get(hashAlgorithm)).orElseThrow(V2Exception.DigestInvalidByMismatch::new).toString();
  }

  private DockerDigest fetchTagDigestByContentDigest(
      final Context context,
      final String tag,
      final AttributesMap contentAttributes,
      final TempBlob manifestContent
  ) throws IOException {
    // Settles the digest of a tag's manifest in three stages: trust the computed digest when
    // verification is off, accept it if a response header agrees, otherwise fetch the manifest by
    // digest from the remote.
    final DockerDigest fetchedManifestDigest = v2ManifestUtil.manifestDigest(manifestContent);

    if(!verifyManifestDigest) {
      log.debug("Manifest Content Digest verification is disabled, using calculated digest as representing valid content.");
      return fetchedManifestDigest;
    }

    // A matching Docker-Content-Digest or ETag confirms the computed digest without another remote
    // call.
    if (headerDigestMatched(fetchedManifestDigest, context, contentAttributes)) {
      return fetchedManifestDigest;
    }

    log.debug("Unable to get digest of tag {} by response header Docker-Content-Digest or ETag. " +
        "Calculating digest from remote fetch.", tag);
    try {
      // Fetches the manifest by its computed digest with no stale content, and returns the digest
      // computed from that response.
      final Content contentByHash = this.fetch(urlToRemoteManifestDigest(context, tag, fetchedManifestDigest), context, null);
      //Attempting to get the digest of the tag content from its digest.
      try (TempBlob hashedBlob = facet(StorageFacet.class).createTempBlob(contentByHash, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
        return v2ManifestUtil.manifestDigest(hashedBlob);
      }
    }
    catch (V2Exception e) {
      // A 404 for the digest URL means the remote does not know this digest and is reported as a
      // mismatch; any other V2Exception is rethrown.
      if (e.getHttpCode() == HttpStatus.SC_NOT_FOUND) {
        log.error("Could not fetch the tag {} by its digest {}", tag, fetchedManifestDigest, e);
        throw new V2Exception.DigestInvalidByMismatch();
      }
      throw e;
    }
  }

  private String urlToRemoteManifestDigest(Context context, String tag, DockerDigest fetchedManifestDigest) {
    //missing digest Docker-Content-Digest at response header. Retry with v2manifest remote fetch url to get the digest.
    final String path = context.getRequest().getPath();
    // Swaps the tag in the request path for the digest and drops a leading slash.
    // "/v2/foo/manifests/latest" with digest "sha256:ab12" gives "v2/foo/manifests/sha256:ab12".
    int startIndex = path.startsWith("/") ? 1 : 0;
    // lastIndexOf picks the final occurrence, so a repository name that happens to contain the tag
    // text is left unchanged.
    return path.substring(startIndex, path.lastIndexOf(tag)) + fetchedManifestDigest.toString();
  }

  private boolean headerDigestMatched(final DockerDigest fetchedManifestDigest, final Context context, final AttributesMap contentAttributes) {
    //validate from Docker-Content-Digest header before calling remote again.
    final String dockerContentDigest = context.getAttributes().get("Docker-Content-Digest", String.class);
    if (Objects.nonNull(dockerContentDigest) && fetchedManifestDigest.equals(DockerDigest.parse(dockerContentDigest))) {
      return true;
    }

    // contentAttributes must be non-null here. The ETag is parsed as a digest and compared in the
    // same way.
    final String eTag = contentAttributes.get("etag", String.class);
    if (Objects.nonNull(eTag) && fetchedManifestDigest.equals(DockerDigest.parse(eTag))) {
      return true;
    }
    return false;
  }

  private boolean isTrue(final Boolean check) {
    // Null-safe, so an unset Boolean configuration flag counts as false.
    return Boolean.TRUE.equals(check);
  }
}
