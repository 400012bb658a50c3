/*
 * Implements Docker storage on the datastore content API, where components stand for an image name
 * plus tag. Assets are found by path, or by LIKE filters over their attributes read as text. Every
 * write goes through saveAsset, which stores the blob at a path and records or checks the content
 * digest in the asset's docker attributes. It then marks the asset cached and returns downloadable
 * content that carries a Docker-Content-Digest attribute. Tag and manifest-by-tag writes first get
 * or create the tag component, then attach the asset to it. Foreign layer URLs live in a separate
 * DAO table as JSON text, and each access opens its own data session.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.hash.HashCode;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.datastore.api.DataSession;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.RepositoryContent;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.fluent.FluentQuery;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersDAO;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersData;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Named("docker")
public class DockerContentFacetImpl
    extends ContentFacetSupport
    implements DockerContentFacet
{
  /**
   * Key of the repository configuration's storage attribute map, which holds the latestPolicy flag
   * read by isLatestPolicy.
   */
  private static final String STORAGE_ATTRIBUTE = "storage";

  private static final String LATEST_POLICY_STORAGE_ATTRIBUTE = "latestPolicy";

  /**
   * Under ALLOW_ONCE, asset paths ending in this suffix may be overwritten when the latest policy
   * is on.
   */
  private static final String LATEST = "/latest";

  /**
   * Under ALLOW_ONCE, manifest assets whose path contains this segment may be rewritten.
   */
  private static final String MANIFEST_SHA256 = "manifests/sha256";

  private static final String P_NAME = "name";

  /**
   * Cast suffix appended to the attributes column, so that LIKE patterns match its JSON as text.
   */
  private static final String AS_TEXT = "::text";

  private static final String LAST_UPDATED = "last_updated";

  /**
   * Matches assets whose attributes text names a given parent layer. The two patterns, filled in
   * by findV1ChildAssets, cover the serialisation without a space after the colon and with one.
   */
  private static final String V1_CHILD_ASSETS_FILTER =
      String.format("%s LIKE #{filterParams.h2_parent_pattern} OR %s LIKE #{filterParams.postgres_parent_pattern}",
      "attributes" + AS_TEXT,  "attributes" + AS_TEXT);

  /**
   * Page size for the continuation-based browse methods.
   */
  private static final int BATCH_SIZE = 1_000;

  @Inject
  public DockerContentFacetImpl(@Named("docker") final FormatStoreManager formatStoreManager) {
    super(formatStoreManager);
  }

  /**
   * Loosens only ALLOW_ONCE, and turns it into ALLOW in two cases: a path ending in /latest while
   * the latest policy is enabled, or a manifest path containing manifests/sha256. Any other policy
   * is returned unchanged. For example, a path ending in app/latest under ALLOW_ONCE with
   * latestPolicy true becomes ALLOW, and with latestPolicy false it stays ALLOW_ONCE.
   */
  @Override
  protected WritePolicy writePolicy(final Asset asset) {
    WritePolicy writePolicy = super.writePolicy(asset);

    if (writePolicy == WritePolicy.ALLOW_ONCE) {
      if ((isLatestPolicy() && asset.path().endsWith(LATEST)) ||
          (isManifestAndSha256Manifest(asset))) {
        writePolicy = WritePolicy.ALLOW;
      }
    }

    return writePolicy;
  }

  private boolean isLatestPolicy() {
    // Reads latestPolicy from the storage attribute map and defaults to false when the flag is
    // absent.
    Map<String, Boolean> storageAttributes = (Map<String, Boolean>)
        repository().getConfiguration().getAttributes().get(STORAGE_ATTRIBUTE);
    return storageAttributes.getOrDefault(LATEST_POLICY_STORAGE_ATTRIBUTE, false);
  }

  private boolean isManifestAndSha256Manifest(final Asset asset) {
    // Both must hold: the kind is MANIFEST and the path contains manifests/sha256.
    if (AssetKind.MANIFEST.name().equals(asset.kind()) && asset.path().contains(MANIFEST_SHA256)) {
      return true;
    }
    return false;
  }

  @Override
  public Optional<FluentAsset> findAsset(final String path) {
    return assets().path(path).find();
  }

  @Override
  public Optional<FluentComponent> findComponentByNameAndTag(final String name, final String tag) {
    // The tag is stored as the component version, so the lookup is by name plus version.
    return components().name(name).version(tag).find();
  }

  @Override
  public Iterable<FluentComponent> findComponentsByName(final String name) {
    // Matches every component with exactly this name, whatever its tag; the name is bound as a
    // parameter instead of being spliced into the filter.
    String where = String.format("%s=#{filterParams.nameFilter}", P_NAME);
    Map<String, Object> sqlParams = new HashMap<>();
    sqlParams.put("nameFilter", name);
    return Continuations.iterableOf(components().byFilter(where, sqlParams)::browse);
  }

  @Override
  public Optional<Content> get(final String path) {
    Optional<Content> content = Optional.empty();
    Optional<FluentAsset> asset = findAsset(path);
    if (asset.isPresent()) {
      NestedAttributesMap assetAttributes = asset.get().attributes();

      Content assetContent = asset.get().markAsDownloaded().download();
      String digest = (String) assetAttributes.child("docker").get("content_digest");
      if (digest != null) {
        assetContent.getAttributes().set("Docker-Content-Digest", digest);
      }
      content = Optional.of(assetContent);
    }
    return content;
  }

  @Override
  public Iterable<FluentAsset> findAssets(final String filter, final Map<String, Object> filterParams) {
    // Continuations.iterableOf turns the paged browse into a single iterable over all matches.
    return Continuations.iterableOf(assets().byFilter(filter, filterParams)::browse);
  }

  @Override
  public Continuation<FluentAsset> findAssets(final String filter, final Map<String, Object> filterParams,
                                              final String continuationToken) {
    FluentQuery<FluentAsset> fluentAssetsQuery = assets().byFilter(filter, filterParams);
    // Returns a single page of at most BATCH_SIZE assets, continuing from the given token.
    return fluentAssetsQuery.browse(BATCH_SIZE, continuationToken);
  }

  /**
   * The common write path saves the blob at the path and links the component when one is given. It
   * sets the docker attributes only when the asset is new or the claimed digest differs from the
   * stored one. A claimed digest is stored as given; with none, it is built from the blob's hash.
   * The caller's attribute map is modified. The asset is then marked cached with the content and
   * returned as downloadable content.
   */
  private Content saveAsset(final String path,
                            @Nullable final DockerDigest digest,
                            final TempBlob blob,
                            final Content content,
                            final AssetKind assetKind,
                            final Map<String, Object> attributes,
                            @Nullable FluentComponent component)
  {
    FluentAssetBuilder assetBuilder = assets().path(path).kind(assetKind.name());
    if (component != null) {
      assetBuilder.component(component);
    }

    // The save happens before the digest check, so a mismatching blob is stored first and then
    // deleted below.
    FluentAsset asset = assetBuilder.blob(blob).save();
    // An existing asset with a null claimed digest, or whose stored digest equals the claimed one,
    // keeps its docker attributes as they are.
    if (isNewRepositoryContent(asset) || (digest != null
        && !digest.toString().equals(asset.attributes("docker").get("content_digest")))) {
      HashCode contentDigest = blob.getHashes().get(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM);

      // Only blobs are checked against the claimed digest; the asset saved with the blob is deleted
      // again on a mismatch. A null digest on either side is never treated as a mismatch.
      if (assetKind == AssetKind.BLOB && isInvalidBlobDigest(digest, contentDigest)) {
        asset.delete();
        throw new V2Exception.DigestInvalid("digest mismatch");
      }

      if (digest != null) {
        attributes.put("content_digest", digest.toString());
      }
      else if (contentDigest != null) {
        attributes.put("content_digest",
            new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(), contentDigest.toString()).toString());
      }
      // Writes the caller's map, now holding content_digest, as the asset's docker attributes.
      asset.withAttribute("docker", attributes);
    }

    asset.markAsCached(content);
    Content assetContent = asset.download();
    // The digest is read back from the asset, so an asset left unchanged above still reports its
    // stored digest.
    String contentDigest = asset.attributes().child("docker")
        .get("content_digest", String.class);
    if (contentDigest != null) {
      assetContent.getAttributes()
          .set("Docker-Content-Digest", contentDigest);
    }
    return assetContent;
  }

  /**
   * Finds or creates the component for this name and tag. A new one, recognised by its empty
   * attributes, also gets imageName and imageTag. The given map is merged over the existing docker
   * attributes, so keys already present are overwritten and other keys are kept.
   */
  private FluentComponent getOrCreateComponent(final String name,
                                               final String tag,
                                               final Map<String, Object> attributes)
  {
    FluentComponent component = components().name(name).version(tag).getOrCreate();
    if (isNewRepositoryContent(component)) {
      attributes.put("imageName", name);
      attributes.put("imageTag", tag);
    }
    Map<String, Object> componentAttributes = component.attributes().child("docker").backing();
    componentAttributes.putAll(attributes);
    component.withAttribute("docker", componentAttributes);
    return component;
  }

  @Override
  public Content put(final String path, final Content content, final AssetKind assetKind,
                     final Map<String, Object> attributes)
  {
    // The ingested temporary blob is closed when this method returns, after saveAsset has stored
    // it.
    try (TempBlob blob = blobs().ingest(content, DockerFacetUtils.HASH_ALGORITHMS)) {
      return saveAsset(path, null, blob, content, assetKind, attributes, null);
    }
  }

  @Override
  public Content put(final String path, final TempBlob blob, final Content content, final AssetKind assetKind,
                     final Map<String, Object> attributes)
  {
    // The caller owns the blob and closes it. No digest is claimed, so a new asset gets its
    // content_digest computed from the blob.
    return saveAsset(path, null, blob, content, assetKind, attributes, null);
  }

  @Override
  public Content putTag(final String name,
                        final String tag,
                        final TempBlob blob,
                        final Content content,
                        final Map<String, Object> assetAttributes,
                        final Map<String, Object> componentAttributes)
  {
    // The component attributes go to the tag component, and the asset attributes go to the tag
    // asset, which is saved with no claimed digest.
    FluentComponent tagComponent = getOrCreateComponent(name, tag, componentAttributes);

    return saveAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1tagName(name, tag)), null, blob, content,
        AssetKind.TAG, assetAttributes, tagComponent);
  }

  @Override
  public Content putManifestByTag(final String name,
                                  final String tag,
                                  final DockerDigest digest,
                                  final TempBlob blob,
                                  final Content content)
  {
    // Finds or creates the tag component with no extra attributes, then stores the manifest at the
    // tag path with the claimed digest recorded.
    FluentComponent tagComponent = getOrCreateComponent(name, tag, new HashMap<>());

    return saveAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.tagName(name, tag)), digest, blob, content,
        AssetKind.MANIFEST, new HashMap<>(), tagComponent);
  }

  @Override
  public Content putManifestByDigest(final String name,
                                     final DockerDigest digest,
                                     final TempBlob blob,
                                     final Content content)
  {
    // The manifest is stored without a component, under a path built from the name and the digest.
    return saveAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.manifestName(name, digest)), digest, blob,
        content, AssetKind.MANIFEST, new HashMap<>(), null);
  }

  @Override
  public Content putBlob(final DockerDigest digest, final Content content, final AssetKind assetKind,
                         final Map<String, Object> attributes)
  {
    // When assetKind is BLOB, saveAsset deletes the asset and throws DigestInvalid if the ingested
    // hash disagrees with this digest.
    try (TempBlob blob = blobs().ingest(content, DockerFacetUtils.HASH_ALGORITHMS)) {
      return saveAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.blobName(digest)), digest, blob, content,
          assetKind, attributes, null);
    }
  }

  @Override
  public void putAncestry(final String name, final String layerId, final List<String> ancestry) {
    String where = String.format("%s=#{filterParams.nameFilter} AND (%s LIKE #{filterParams.layerId} OR %s LIKE "
        + "#{filterParams.postgresLayerId})", P_NAME, "attributes" + AS_TEXT, "attributes" + AS_TEXT);
    Map<String, Object> sqlParams = new HashMap<>();
    sqlParams.put("nameFilter", name);
    // The pattern is matched against the attributes as text, in the H2 and the PostgreSQL forms.
    // For example, layerId "abc" gives %docker%"layerId":"abc"% and %docker%"layerId": "abc"%.
    sqlParams.put("layerId", "%docker%\"layerId\":\"" + layerId + "\"%");
    sqlParams.put("postgresLayerId", "%docker%\"layerId\": \"" + layerId + "\"%");
    FluentQuery<FluentComponent> fluentComponentFluentQuery = components().byFilter(where, sqlParams);
    // Continuations.iterableOf pages through all matches, so every matching tag component is
    // visited.
    Iterable<FluentComponent> tagComponents = Continuations.iterableOf(fluentComponentFluentQuery::browse);
    for (FluentComponent tagComponent : tagComponents) {
      Map<String, Object> formatAttributes = tagComponent.attributes().child("docker").backing();
      List<String> currentAncestry = (List<String>) formatAttributes.get("layerAncestry");
      // Components whose stored list already equals the new one are not rewritten.
      if (currentAncestry == null || !currentAncestry.equals(ancestry)) {
        formatAttributes.put("layerAncestry", ancestry);
        tagComponent.withAttribute("docker", formatAttributes);
      }
    }
  }

  @Override
  public FluentAsset findAssetByContentDigest(final DockerDigest digest) {
    String where = String.format("%s LIKE #{filterParams.digest}", "attributes" + AS_TEXT);
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("digest", new StringBuilder("%docker%content_digest%").append(digest).append("%").toString());
    Iterator<FluentAsset> assets = findAssets(where, parameters).iterator();
    return assets.hasNext() ? assets.next() : null;
  }

  @Override
  public Iterable<FluentAsset> findV1ChildAssets(final String parentLayerId) {
    Map<String, Object> parameters = new HashMap<>();
    parameters.put("h2_parent_pattern", new StringBuilder("%docker%")
        .append("parent\":\"")
        .append(parentLayerId).append("\"%").toString());

    parameters.put("postgres_parent_pattern", new StringBuilder("%docker%")
        .append("parent\": \"")
        .append(parentLayerId).append("\"%").toString());
    return findAssets(V1_CHILD_ASSETS_FILTER, parameters);
  }

  @Override
  public List<String> getForeignLayerUrls(final String digest) throws JsonProcessingException {
    Objects.requireNonNull(digest);
    try (DataSession<?> session = openSession()) {
      DockerForeignLayersDAO dao = session.access(DockerForeignLayersDAO.class);
      DockerForeignLayersData foreignLayers = dao.getForeignLayerUrls(digest);

      ObjectMapper mapper = new ObjectMapper();
      // Accepting a single value as an array lets a lone JSON string parse into a one-element
      // list.
      mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

      return foreignLayers == null ? null : mapper.readValue(foreignLayers.getUrls(), new TypeReference<List<String>>() { });
    }
  }

  @Override
  public Continuation<FluentComponent> getV1ComponentsBeforeOffset(final OffsetDateTime offsetTime,
                                                                   final String continuationToken) {
    // The time is inlined as its ISO text, giving attributes::text LIKE ('%layerId%') AND
    // last_updated < 'that time'.
    String where = String.format("%s LIKE ('%s%s%s') AND %s < '%s'", "attributes" + AS_TEXT, "%", "layerId", "%",
        LAST_UPDATED, offsetTime.toString());
    FluentQuery<FluentComponent> fluentComponentFluentQuery = components().byFilter(where, new HashMap<>());
    return fluentComponentFluentQuery.browse(BATCH_SIZE, continuationToken);
  }

  @Override
  public void updateForeignLayerUrls(final String digest, final List<String> urls) throws JsonProcessingException {
    Objects.requireNonNull(digest);
    Objects.requireNonNull(urls);
    try (DataSession<?> session = openSession()) {
      DockerForeignLayersDAO dao = session.access(DockerForeignLayersDAO.class);
      ObjectMapper mapper = new ObjectMapper();
      String urlsAsJsonString = mapper.writeValueAsString(urls);
      DockerForeignLayersData data = new DockerForeignLayersData();
      data.setDigest(digest);
      data.setUrls(urlsAsJsonString);
      dao.updateForeignLayerUrls(data);
      session.getTransaction().commit();
    }
  }

  /**
   * Determines if the RepositoryContent is new or already exists.
   *
   * @param repositoryContent to check for attribute emptiness
   * @return true if the attributes are empty
   */
  private boolean isNewRepositoryContent(final RepositoryContent repositoryContent) {
    // Content saved earlier but still holding no attributes is also treated as new.
    return repositoryContent.attributes().isEmpty();
  }

  /**
   * Returns true only when both digests are present and the claimed digest's text differs from a
   * DockerDigest built from the algorithm name and the blob hash; a null on either side counts as
   * valid.
   */
  private boolean isInvalidBlobDigest(final DockerDigest digest, final HashCode contentDigest) {
    if (digest != null && contentDigest != null) {
      if (!digest.toString().equals(
          new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(), contentDigest.toString()).toString())) {
        return true;
      }
    }
    return false;
  }
}
