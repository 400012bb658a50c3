/*
 * Stores and serves images for a hosted registry repository, covering both the legacy V1 API
 * (images index, layer metadata, layer content, checksums and tags) and the V2 API (blobs, chunked
 * uploads, manifests, catalog and tag lists). Every call goes through the content facet resolved
 * in doInit, so no method works before the facet is initialised. V1 pushes follow a fixed order:
 * metadata is written first and flagged in progress, content is then stored and its checksum
 * computed, and the client checksum finally clears the flag. Until that flag is cleared,
 * findMetadataAsset reports the layer as not found. The import methods reuse the put paths but
 * skip manifest validation, parent checks or the checksum step.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerAttributes;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerV1Utility;
import org.sonatype.nexus.repository.docker.internal.InvalidUploadRangeException;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.UploadManagerImpl;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V2CatalogResult;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.V2TagListResult;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * {@link DockerHostedFacet} implementation.
 */
@Named
public class DockerHostedFacetImpl
    extends FacetSupport
    implements DockerHostedFacet
{
  /**
   * Shared by every method of every instance to read the V1 images index and to write all JSON
   * responses.
   */
  public static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Allows 1 to 128 characters: one word character, then up to 127 word characters, dots or
   * dashes; "v1.0-rc" matches, while ".hidden" or a 129-character tag does not.
   */
  private static final Pattern VALID_TAG = Pattern.compile("^[\\w][\\w.-]{0,127}$");

  /**
   * Null until doInit runs; every public method dereferences it.
   */
  private DockerContentFacet dockerContentFacet;

  /**
   * The lambda defers looking up the content facet's blob store until the supplier is called, so
   * constructing this object does not need the facet to be attached.
   */
  private final UploadManager uploadManager =
      new UploadManagerImpl(() -> ((ContentFacetSupport) facet(DockerContentFacet.class)).stores().blobStore);

  private final V2ManifestUtil v2ManifestUtil;

  private final DockerAssetSearch dockerAssetSearch;

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    // Resolved after super.doInit so that the facet lookup runs once the base initialisation has
    // completed.
    dockerContentFacet = facet(DockerContentFacet.class);
  }

  @Inject
  public DockerHostedFacetImpl(final V2ManifestUtil v2ManifestUtil, final DockerAssetSearch dockerAssetSearch) {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.dockerAssetSearch = Preconditions.checkNotNull(dockerAssetSearch);
  }

  @Override
  public Content getImagesIndex(final String name) {
    // The index is read by its V1 path only; an absent asset becomes an ImagesNotFound error
    // rather than an empty result.
    Content imagesIndexContent = dockerContentFacet
        .get(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1imagesIndexName(name))).orElse(null);

    if (imagesIndexContent == null) {
      throw new V1Exception.ImagesNotFound();
    }

    return imagesIndexContent;
  }

  @Override
  public void putImagesIndex(final String name, final Payload content) throws IOException {
    // The payload is ingested once into a temporary blob with the format's hash algorithms so it
    // can be read both for validation and for storage; the blob is released when the try block
    // ends.
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      // validates the index before it is stored
      readImagesIndex(tempBlob);
      // Runs only if the JSON parsed, because readImagesIndex throws InvalidJson first.
      doPutImagesIndex(name, tempBlob, content);
    }
  }

  /**
   * Creates the index from the uploaded bytes on first push; on later pushes it merges the stored
   * list with the new list and writes the merged result instead, so entries from earlier pushes
   * are kept.
   */
  protected void doPutImagesIndex(final String name, final TempBlob imagesIndexContent, final Payload payload)
      throws IOException
  {
    String imagesIndexPath = DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1imagesIndexName(name));
    Content existingImagesIndexContent = dockerContentFacet.get(imagesIndexPath).orElse(null);
    if (existingImagesIndexContent == null) {
      dockerContentFacet.put(imagesIndexPath, imagesIndexContent, new Content(payload), AssetKind.IMAGES, new HashMap<>());
    }
    else {
      // The existing asset and the temp blob are both read as InputStreamSuppliers, the first
      // through a method reference to openInputStream.
      List<Map<String, Object>> mergedIndex = DockerV1Utility.mergeIndexes(
          readImagesIndex(existingImagesIndexContent::openInputStream),
          readImagesIndex(imagesIndexContent)
      );

      byte[] buf = mapper.writeValueAsBytes(mergedIndex);

      // The merged bytes replace the stored index under the same path with an empty attribute map.
      dockerContentFacet.put(imagesIndexPath, new Content(new BytesPayload(buf, "application/json")), AssetKind.IMAGES, new HashMap<>());
    }
  }

  @Override
  public Content getLayerMetadata(final String layerId) throws IOException {
    // Throws ImageNotFound if the metadata is absent or its upload has not been completed by a
    // matching checksum.
    FluentAsset layerMetadataAsset = findMetadataAsset(layerId);

    Content content = layerMetadataAsset.download();

    // Copies the size, payload checksum and content digest stored on the asset into the response
    // attributes so they can be sent back with the metadata.
    AttributesMap formatAttributes = layerMetadataAsset.attributes("docker");
    content.getAttributes().set(
        "X-Docker-Size",
        formatAttributes.get("X-Docker-Size")
    );
    content.getAttributes().set(
        "X-Docker-Checksum-Payload",
        formatAttributes.get("X-Docker-Checksum-Payload")
    );
    content.getAttributes().set(
        "Docker-Content-Digest",
        layerMetadataAsset.attributes().child("docker").get("content_digest")
    );

    // Records the read as a download of the metadata asset.
    layerMetadataAsset.markAsDownloaded();

    return content;
  }

  @Override
  public void putLayerMetadata(final String layerId, final Payload content) throws IOException {
    // The id is checked before any bytes are ingested, so a bad id never creates a temp blob.
    DockerFacetUtils.validateLayerId(layerId);
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      // Passing true requires the parent layer to exist; the import path passes false.
      doPutLayerMetadata(layerId, tempBlob, content, true);
    }
  }

  /**
   * Records layer metadata, deriving its ancestry from the parent's stored ancestry. A new asset
   * is created with inProgress set; a re-push is only accepted while the existing asset is still
   * in progress and then only its attributes are updated.
   */
  private void doPutLayerMetadata(
      final String layerId,
      final TempBlob layerMetadataContent,
      final Payload payload,
      final boolean verifyParentLevel) throws IOException
  {
    Map<String, Object> layerMetadata = DockerFacetUtils.readLayerMetadata(layerMetadataContent);
    verifyLayerMetadata(layerId, layerMetadata);

    // A null parent means a base layer, whose ancestry is just its own id.
    String parentId = (String) layerMetadata.get("parent");
    List<String> ancestry = null;
    AttributesMap parentFormatAttributes = new AttributesMap();
    if (parentId != null) {
      Optional<FluentAsset> asset = dockerContentFacet
          .findAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerMetadataName(parentId)));
      if (asset.isPresent()) {
        parentFormatAttributes = asset.get().attributes().child("docker");
        ancestry = parentFormatAttributes.get("ancestry", DockerAttributes.T_ANCESTRY);
      }

      // By Java precedence this throws when the parent is missing and verification is on, or when
      // the parent exists but is still in progress; a missing parent with verification off passes
      // because the fresh attribute map has no inProgress key.
      if (verifyParentLevel && !asset.isPresent() || Boolean.TRUE.equals(parentFormatAttributes.get("inProgress"))) {
        throw new V1Exception.InvalidLayerMetadata(
            "Image depends on a non existing parent");
      }
    }

    if (ancestry == null) {
      ancestry = Lists.newArrayList();
    }

    // The layer's own id goes first; with a parent ancestry of [p, g] and layer id c the result is
    // [c, p, g].
    ancestry.add(0, layerId);

    String metadataAssetPath = DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerMetadataName(layerId));
    Optional<FluentAsset> metadataAsset = dockerContentFacet.findAsset(metadataAssetPath);
    AttributesMap formatAttributes = metadataAsset.isPresent() ?
        metadataAsset.get().attributes().child("docker") : new AttributesMap();

    formatAttributes.set("parent", parentId);
    formatAttributes.set("ancestry", ancestry);
    formatAttributes.set("arch", layerMetadata.get("architecture"));
    formatAttributes.set("os", layerMetadata.get("os"));

    if (metadataAsset.isPresent()) {
      // Metadata for a completed layer cannot be overwritten; only an in-progress push may be
      // repeated.
      if (!Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
        throw new V1Exception.ImageAlreadyExists();
      }
      // Removing the stored checksum means the content must be re-pushed before the checksum step
      // can succeed again.
      formatAttributes.remove("X-Docker-Checksum-Payload");
      metadataAsset.get().withAttribute("docker", formatAttributes.backing());
    }
    else {
      // New metadata starts in progress; only doPutLayerChecksum or importV1LayerContent clear
      // that flag.
      formatAttributes.set("layerId", layerId);
      formatAttributes.set("inProgress", true);

      dockerContentFacet.put(
          metadataAssetPath,
          layerMetadataContent,
          new Content(payload),
          AssetKind.LAYER_METADATA,
          formatAttributes.backing());
    }
  }

  /**
   * Requires the JSON "id" field to equal the layer id in the request, so metadata cannot be
   * stored under a different layer's path.
   */
  private void verifyLayerMetadata(final String layerId, final Map<String, Object> layerMetadata)
  {
    if (!layerMetadata.containsKey("id")) {
      throw new V1Exception.InvalidLayerMetadata("Missing key 'id' in JSON");
    }

    if (!layerMetadata.get("id").equals(layerId)) {
      throw new V1Exception.InvalidLayerMetadata("JSON data contains invalid id");
    }
  }

  @Override
  public Content getLayerContent(final String layerId) {
    DockerFacetUtils.validateLayerId(layerId);
    // Called only for its checks: it throws if the metadata is missing or still in progress, and
    // its return value is not used.
    findMetadataAsset(layerId);
    // we still need to check for inProgress when fetching layerContent as a layer might still be in flight
    // (in progress) and we might fetch it while an admin deletes the image.

    Content layerContentAsset = dockerContentFacet
        .get(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerContentName(layerId))).orElse(null);
    if (layerContentAsset == null) {
      throw new V1Exception.ImageNotFound();
    }

    return layerContentAsset;
  }

  @Override
  public void putLayerContent(final String layerId, final Payload content) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      doPutLayerContent(layerId, tempBlob, content);
    }
  }

  /**
   * Second step of a V1 push: metadata must already exist and still be in progress, otherwise
   * ImageNotFound or ImageAlreadyExists is thrown before any content is stored.
   */
  protected void doPutLayerContent(final String layerId, final TempBlob layerContent, final Payload payload)
      throws IOException
  {
    String layerMetadataPath = DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerMetadataName(layerId));
    String layerContentPath = DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerContentName(layerId));

    Optional<FluentAsset> asset = dockerContentFacet.findAsset(layerMetadataPath);
    if (!asset.isPresent()) {
      throw new V1Exception.ImageNotFound();
    }

    AttributesMap layerMetadataFormatAttributes = asset.get().attributes().child("docker");
    if (!Boolean.TRUE.equals(layerMetadataFormatAttributes.get("inProgress"))) {
      throw new V1Exception.ImageAlreadyExists();
    }

    Map<String, Object> layerFormatAttributes = new HashMap<>();
    layerFormatAttributes.put("layerId", layerId);
    Content layerContentAsset = dockerContentFacet
        .put(layerContentPath, layerContent, new Content(payload), AssetKind.LAYER_CONTENT, layerFormatAttributes);

    // The size and the checksum derived from the stored metadata and the new content are saved on
    // the metadata asset, where doPutLayerChecksum later compares the client's checksum against
    // them.
    layerMetadataFormatAttributes.set("X-Docker-Size", new Content(payload).getSize());
    layerMetadataFormatAttributes.set(
        "X-Docker-Checksum-Payload",
        DockerFacetDatabaseUtils.calculateChecksum(asset.get().download(), layerContentAsset).toString()
    );
    asset.get().withAttribute("docker", layerMetadataFormatAttributes.backing());
  }

  @Override
  public void putLayerChecksum(final String layerId, final String checksum) {
    DockerFacetUtils.validateLayerId(layerId);
    // A missing value and a blank value are reported differently: null gives OldDocker, whitespace
    // gives InvalidChecksum.
    if (checksum == null) {
      throw new V1Exception.OldDocker("X-Docker-Checksum-Payload not set");
    }

    if (StringUtils.isBlank(checksum)) {
      throw new V1Exception.InvalidChecksum("Missing Image's checksum");
    }

    // The value must split into exactly two parts on ":"; "sha256:abc" passes, while "abc",
    // "a:b:c" and "sha256:" (trailing empty part dropped by split) fail.
    if (checksum.split(":").length != 2) {
      throw new V1Exception.InvalidChecksum("Invalid checksum format");
    }

    doPutLayerChecksum(layerId, checksum);
  }

  /**
   * Final step of a V1 push: the layer must still be in progress and the given checksum must equal
   * the one computed when the content was stored.
   */
  protected void doPutLayerChecksum(final String layerId, final String checksum) {
    Optional<FluentAsset> metadataAsset = dockerContentFacet
        .findAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerMetadataName(layerId)));
    if (!metadataAsset.isPresent()) {
      throw new V1Exception.ImageNotFound();
    }

    AttributesMap formatAttributes = metadataAsset.get().attributes().child("docker");
    if (!Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
      throw new V1Exception.ImageAlreadyExists("Cannot set this image checksum");
    }

    Object actualChecksum = formatAttributes.get("X-Docker-Checksum-Payload");
    // If no content has been stored yet the stored value is null, so any checksum fails here.
    if (!checksum.equals(actualChecksum)) {
      log.error("Wrong checksum. Actual: {}; Expected: {}", actualChecksum, checksum);
      throw new V1Exception.InvalidChecksum("Checksum mismatch");
    }

    // marking the image ready
    formatAttributes.remove("inProgress");
    metadataAsset.get().withAttribute("docker", formatAttributes.backing());
  }

  @Override
  public Content getLayerAncestry(final String layerId) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    Optional<FluentAsset> metadataAsset = dockerContentFacet
        .findAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerMetadataName(layerId)));
    if (metadataAsset.isPresent()) {
      AttributesMap formatAttributes = metadataAsset.get().attributes().child("docker");
      // Builds a filter over assets that belong to a component and whose attribute text contains
      // the layer id after "docker" and "layerId".
      final String where = String.format(
          "%s IS NOT NULL AND %s LIKE #{filterParams.layerId}",
          "component_id",
          "attributes::text");
      Map<String, Object> parameters = new HashMap<>();
      // For layer id abc the LIKE pattern is "%docker%layerId%abc%".
      parameters.put("layerId", new StringBuilder("%docker%layerId%").append(layerId).append("%").toString());
      Iterable<FluentAsset> assets = dockerContentFacet.findAssets(where, parameters);

      // Each matched asset is recorded as downloaded before the ancestry is returned.
      for (FluentAsset asset : assets) {
        asset.markAsDownloaded();
      }

      // Serialises the stored ancestry list, newest layer first, as a JSON array.
      String ancestry = mapper.writeValueAsString(formatAttributes.get("ancestry"));
      return new Content(new StringPayload(ancestry, "application/json"));
    }
    else {
      throw new V1Exception.ImageNotFound();
    }
  }

  @Override
  public Content getTags(final String name) throws IOException {
    // Builds a JSON object mapping each tag (component version) to the layer id stored on its
    // component; a repeated version keeps the last value read.
    Iterable<FluentComponent> tagComponents = dockerContentFacet.findComponentsByName(name);

    Map<String, String> tags = new HashMap<>();
    for (FluentComponent tagComponent : tagComponents) {
      tags.put(tagComponent.version(), tagComponent.attributes("docker").get("layerId", String.class));
    }
    // No components for the name means the repository itself is unknown.
    if (tags.isEmpty()) {
      throw new V1Exception.RepositoryNotFound();
    }
    return new Content(new StringPayload(mapper.writeValueAsString(tags), "application/json"));
  }

  /**
   * Returns a JSON string containing the layer id of the tag.
   */
  @Override
  public Content getTag(final String name, final String tag) throws IOException {
    // Both the tag component and its tag asset must exist; either missing gives TagNotFound.
    Optional<FluentComponent> tagComponent = dockerContentFacet.findComponentByNameAndTag(name, tag);
    if (!tagComponent.isPresent()) {
      throw new V1Exception.TagNotFound();
    }

    String tagAssetName = DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1tagName(name, tag));
    Content tagAssetContent = dockerContentFacet.get(tagAssetName).orElse(null);
    if (tagAssetContent == null) {
      throw new V1Exception.TagNotFound();
    }

    String layerId = tagComponent.get().attributes().child("docker").get("layerId").toString();
    // The layer id is written as a JSON string, so abc becomes "abc" with quotes.
    return new Content(new StringPayload(mapper.writeValueAsString(layerId), "application/json"));
  }

  /**
   * Creates or updates the tag; the image must exist.
   */
  @Override
  public void putTag(
      final String name,
      final String tag,
      @Nullable final Map<String, String> daemonMetadata,
      final Payload content) throws IOException
  {
    // The tag name is checked before the payload is ingested.
    validateTagName(tag);
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), DockerFacetUtils.HASH_ALGORITHMS)) {
      doPutTag(name, tag, daemonMetadata, tempBlob, content);
    }
  }

  protected void doPutTag(
      final String name,
      final String tag,
      @Nullable final Map<String, String> daemonMetadata,
      final TempBlob tagContent, final Payload payload)
      throws IOException
  {
    // Called only to throw ImagesNotFound when no images index exists for the name.
    getImagesIndex(name);
    String layerId = DockerFacetUtils.readLayerId(tagContent);
    // The tagged layer must exist and have completed its checksum step, otherwise ImageNotFound is
    // thrown.
    FluentAsset metadataAsset = findMetadataAsset(layerId);

    Optional<FluentComponent> existingTagComponent = dockerContentFacet.findComponentByNameAndTag(name, tag);
    Map<String, Object> componentAttributes;
    if (existingTagComponent.isPresent()) {
      // Reusing the stored attribute map keeps keys not set below, such as earlier daemonMetadata
      // when null is passed now.
      componentAttributes = existingTagComponent.get().attributes().child("docker").backing();
    }
    else {
      componentAttributes = new HashMap<>();
    }
    componentAttributes.put("layerId", layerId);
    // The layer's ancestry is copied onto the tag component from the layer metadata.
    componentAttributes.put("layerAncestry", metadataAsset.attributes().child("docker").get("ancestry"));
    if (daemonMetadata != null) {
      componentAttributes.put("daemonMetadata", daemonMetadata);
    }

    Map<String, Object> assetAttributes = new HashMap<>();
    assetAttributes.put("layerId", layerId);

    dockerContentFacet.putTag(name, tag, tagContent, new Content(payload), assetAttributes, componentAttributes);
  }

  @Override
  public Content getBlob(final DockerDigest digest) {
    // V2 blobs are addressed by digest alone, not by repository name.
    String blobName = DockerFacetUtils.blobName(digest);

    Content blobContent = dockerContentFacet.get(DockerFacetDatabaseUtils.assetPath(blobName)).orElse(null);
    if (blobContent == null) {
      throw new V2Exception.BlobNotFound(digest);
    }

    return blobContent;
  }

  @Override
  public void deleteBlob(final DockerDigest digest) {
    String blobName = DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.blobName(digest));

    // Missing blobs give BlobNotFound instead of being ignored.
    Optional<FluentAsset> asset = dockerContentFacet.findAsset(blobName);
    if (!asset.isPresent()) {
      throw new V2Exception.BlobNotFound(digest);
    }

    asset.get().delete();
  }

  @Override
  public String beginBlobUpload(final String name) throws IOException {
    // Returns the id that later range, completion, progress and cancel calls use to find the same
    // upload.
    Upload upload = uploadManager.startUpload(name);
    return upload.getUuid();
  }

  @Override
  public Range<Long> uploadBlobRange(
      final String name,
      final String uuid,
      final Optional<Range<Long>> range,
      final Payload payload) throws IOException
  {
    try {
      return uploadManager.add(name, uuid, range, payload);
    }
    catch (InvalidUploadRangeException e) {
      // Range errors from the upload manager are mapped to the registry's RangeInvalid error.
      throw new V2Exception.RangeInvalid(e.getMessage());
    }
  }

  @Override
  public UploadCompletion completeBlobUpload(
      final String name,
      final String uuid,
      final DockerDigest digest,
      final Optional<Range<Long>> range,
      final Payload payload) throws IOException
  {
    Upload upload;
    try {
      upload = uploadManager.complete(name, uuid, range, payload);
    }
    catch (InvalidUploadRangeException e) {
      throw new V2Exception.RangeInvalid(e.getMessage());
    }
    catch (IllegalStateException e) {
      log.warn("Failed to complete upload");
      throw new V2Exception.BlobUploadUnknown(e.getMessage());
    }

    Content content = saveUploadToAsset(upload, digest);
    // The upload is cancelled only after its bytes have been saved or checked, so they remain
    // readable during saveUploadToAsset.
    uploadManager.cancel(uuid);
    String location = BaseUrlHolder.get() + "/v2/" + name + "/blobs/" + digest;
    // The range covers the whole upload; a 1024-byte upload reports "0-1023".
    return new UploadCompletion(content, location, digest.toString(), "0-" + (upload.length() - 1L));
  }

  /**
   * Stores the completed upload as a blob asset, or, if a blob with that digest already exists,
   * checks the uploaded bytes against the digest and returns the existing content.
   */
  protected Content saveUploadToAsset(final Upload upload, final DockerDigest digest) throws IOException {
    Map<String, Object> attributes = new HashMap<>();
    Content content;

    Optional<FluentAsset> asset = dockerContentFacet
        .findAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.blobName(digest)));
    if (!asset.isPresent()) {
      // The stream payload reopens the upload's input stream through the supplier, so the bytes
      // are read when the content facet stores them.
      content = dockerContentFacet.putBlob(
          digest,
          new Content(new StreamPayload(upload::getInputStream, upload.length(), "application/gzip")),
          AssetKind.BLOB,
          attributes
      );
    }
    else {
      try (InputStream inputStream = upload.getInputStream()) {
        // Even for a duplicate, the uploaded bytes must match the digest the client supplied.
        DockerFacetUtils.validateContentDigest(inputStream, digest);
      }
      log.debug("Digest {} already exists, discarding.", digest);
      log.debug("UUID ALREADY exists {}", upload.getUuid());
      content = asset.get().download();
    }

    return content;
  }

  @Override
  public void deleteUpload(final String name, final String uuid) throws IOException {
    try {
      // Cancelling an unknown upload id throws IllegalStateException, reported as
      // BlobUploadUnknown.
      uploadManager.cancel(uuid);
    }
    catch (IllegalStateException e) {
      log.warn("Failed to cancel upload");
      throw new V2Exception.BlobUploadUnknown(e.getMessage());
    }
  }

  @Override
  public void purgeUploads(final Duration age) {
    // Passes the age threshold straight to the upload manager.
    uploadManager.purgeUploads(age);
  }

  @Override
  public long getBlobUploadProgress(final String name, final String uuid) throws IOException {
    try {
      // Returns the current upload offset; unknown upload ids give BlobUploadUnknown.
      return uploadManager.offset(name, uuid);
    }
    catch (IllegalStateException e) {
      log.warn("Failed to evaluate upload progress");
      throw new V2Exception.BlobUploadUnknown(e.getMessage());
    }
  }

  @Override
  public Content getCatalog() throws IOException {
    V2CatalogResult catalog = new V2CatalogResult();
    // Names are de-duplicated in a HashSet, so the catalog order is not defined.
    Iterables.addAll(catalog.getRepositories(), getUniqueComponentNames());
    return new Content(new StringPayload(mapper.writeValueAsString(catalog), "application/json"));
  }

  @Override
  public Content getTagList(final String name) throws IOException {
    Iterable<FluentComponent> components = dockerContentFacet.findComponentsByName(name);
    // A name with no components gives NameUnknown rather than an empty list.
    if (!components.iterator().hasNext()) {
      throw new V2Exception.NameUnknown(name);
    }

    V2TagListResult tagList = new V2TagListResult();
    tagList.setName(name);
    for (FluentComponent component : components) {
      tagList.getTags().add(component.version());
    }
    // Sorting with null uses natural String order, so ["latest", "1.0"] becomes ["1.0", "latest"].
    tagList.getTags().sort(null);

    return new Content(new StringPayload(mapper.writeValueAsString(tagList), "application/json"));
  }

  @Override
  public Content putManifestByTag(
      final String name,
      final String tag,
      final Payload payload,
      final boolean verifyManifest) throws IOException
  {
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(payload), DockerFacetUtils.HASH_ALGORITHMS)) {
      return doPutManifestByTag(name, tag, tempBlob, payload.getContentType(), new Content(payload), verifyManifest);
    }
  }

  /**
   * The digest is computed from the manifest bytes, so the digest check in doPutManifestByDigest
   * always passes here; that method stores the manifest by digest and runs validation first, so an
   * invalid manifest throws before the tag is written.
   */
  protected Content doPutManifestByTag(
      final String name,
      final String tag,
      final TempBlob manifestContent,
      @Nullable final String manifestContentType,
      final Content content,
      final boolean verifyManifest) throws IOException
  {
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);

    doPutManifestByDigest(name, tag, manifestDigest, manifestContent, manifestContentType, content, verifyManifest);

    return dockerContentFacet.putManifestByTag(name, tag, manifestDigest, manifestContent, content);
  }

  @Override
  public Content putManifestByDigest(
      final String name,
      final DockerDigest digest,
      final Payload payload,
      final boolean verifyManifest) throws IOException
  {
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(payload), DockerFacetUtils.HASH_ALGORITHMS)) {
      return doPutManifestByDigest(name, null, digest, tempBlob, payload.getContentType(), new Content(payload), verifyManifest);
    }
  }

  /**
   * Parses the manifest, optionally validates it against this repository, and requires its
   * computed digest to equal the one given before storing it under that digest.
   */
  protected Content doPutManifestByDigest(
      final String name,
      @Nullable final String tag,
      final DockerDigest digest,
      final TempBlob manifestContent,
      @Nullable final String manifestContentType,
      final Content content,
      final boolean verifyManifest)
      throws IOException
  {
    V2Manifest manifest = v2ManifestUtil.readManifest(manifestContent, name, manifestContentType);

    if (verifyManifest) {
      v2ManifestUtil.validateManifest(getRepository(), name, tag, manifest);
    }

    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    // A client digest that does not match the bytes gives DigestInvalid and nothing is stored.
    if (!manifestDigest.equals(digest)) {
      throw new V2Exception.DigestInvalid("digest mismatch");
    }

    return dockerContentFacet.putManifestByDigest(name, manifestDigest, manifestContent, content);
  }

  private Iterable<String> getUniqueComponentNames() {
    // the Docker catalog lists each component name only once
    Set<String> uniqueComponentsNames = new HashSet<>();
    // The empty string is passed as the name filter and every returned name is added to the set.
    Iterable<String> componentsNames = dockerContentFacet.components().names("");
    for (String componentName : componentsNames) {
      uniqueComponentsNames.add(componentName);
    }
    return uniqueComponentsNames;
  }

  @Override
  public Content getManifestByTag(final String name, final String tag, final V2Manifest.SchemaVersion schemaVersion)
      throws IOException
  {
    Content manifestAsset = dockerContentFacet
        .get(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.tagName(name, tag))).orElse(null);
    if (manifestAsset == null) {
      throw new V2Exception.ManifestUnknownByTag(name, tag);
    }
    // May return a converted manifest when the requested schema version differs from the stored
    // one.
    Content content = v2ManifestUtil.mayDowngrade(manifestAsset, name, tag, schemaVersion, getRepository());
    // Wrapped so the response reports the content type taken from the returned content.
    return new DockerManifestContent(content, content.getContentType());
  }

  @Override
  public Content getManifestByDigest(final String name, final DockerDigest digest) {
    // Looks in this repository under the name first; if absent, falls back to any manifest with
    // the same content digest.
    Content manifestAsset = dockerContentFacet
        .get(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.manifestName(name, digest))).orElse(null);
    if (manifestAsset == null) {
      Set<String> manifestsNames = dockerAssetSearch.findByContentDigest(digest, getRepository().getName());

      if (!manifestsNames.isEmpty()) {
        // If several paths match, the set's first element is used, which is not a defined choice.
        manifestAsset = dockerContentFacet.get(manifestsNames.iterator().next()).orElse(null);
      }

      if (manifestAsset == null) {
        throw new V2Exception.ManifestUnknownByDigest(name, digest);
      }
    }
    return new DockerManifestContent(manifestAsset, manifestAsset.getContentType());
  }

  @Override
  public void deleteManifest(final String name, final DockerDigest digest) throws IOException {
    boolean changed = false;
    // Both deletions always run; the manifest is unknown only if neither removed anything.
    if (maybeDeleteByContentDigest(digest, name)) {
      changed = true;
    }

    if (maybeDeleteByTag(digest)) {
      changed = true;
    }

    if (!changed) {
      throw new V2Exception.ManifestUnknownByDigest(name, digest);
    }
  }

  /**
   * Deletes each manifest asset with this content digest together with its tag component, but only
   * when the component can be found again by its name and version.
   */
  private boolean maybeDeleteByTag(final DockerDigest digest) {
    boolean isDeleted = false;
    Set<String> manifestsPaths = dockerAssetSearch.findByContentDigest(digest, getRepository().getName());
    if (!manifestsPaths.isEmpty()) {
      for (String manifestPath : manifestsPaths) {
        Optional<FluentAsset> manifest = dockerContentFacet.findAsset(manifestPath);
        if (manifest.isPresent()) {
          FluentAsset manifestAsset = manifest.get();
          Optional<Component> assetComponent = manifestAsset.component();
          if (assetComponent.isPresent()) {
            Component tagComponent = assetComponent.get();

            Optional<FluentComponent> component =
                dockerContentFacet.findComponentByNameAndTag(tagComponent.name(), tagComponent.version());
            if (component.isPresent()) {
              manifestAsset.delete();

              component.get().delete();

              isDeleted = true;
            }
          }
        }
      }
    }
    return isDeleted;
  }

  /**
   * Deletes only the manifest stored under the exact name and digest path.
   */
  private boolean maybeDeleteByContentDigest(final DockerDigest digest, final String name) {
    Optional<FluentAsset> manifestAsset = dockerContentFacet
        .findAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.manifestName(name, digest)));
    if (manifestAsset.isPresent()) {
      manifestAsset.get().delete();
      return true;
    }

    return false;
  }

  /**
   * Returns the layer metadata asset only when it exists and has completed its checksum step;
   * otherwise throws ImageNotFound.
   */
  private FluentAsset findMetadataAsset(final String layerId) {
    Optional<FluentAsset> metadataAsset = dockerContentFacet
        .findAsset(DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerMetadataName(layerId)));
    if (!metadataAsset.isPresent()) {
      throw new V1Exception.ImageNotFound();
    }

    AttributesMap formatAttributes = metadataAsset.get().attributes().child("docker");
    if (Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
      // a layer that is still in progress is reported as not found
      throw new V1Exception.ImageNotFound();
    }
    return metadataAsset.get();
  }

  private List<Map<String, Object>> readImagesIndex(final InputStreamSupplier imagesIndexContent) throws IOException {
    try (InputStream in = imagesIndexContent.get()) {
      // Only JSON parse and mapping errors become InvalidJson; other IOExceptions while reading
      // propagate unchanged.
      return mapper.readValue(in, DockerFacetUtils.V1_IMAGE_INDEX_TYPE_REF);
    }
    catch (JsonProcessingException e) {
      throw new V1Exception.InvalidJson();
    }
  }

  private void validateTagName(final String tag) {
    if (!VALID_TAG.matcher(tag).matches()) {
      throw new V1Exception.InvalidTagName();
    }
  }

  /**
   * Content wrapper that keeps the wrapped content and its attributes but reports the given
   * content type.
   */
  class DockerManifestContent
      extends Content
  {
    private final String contentType;

    public DockerManifestContent(final Content wrapped, final String contentType) {
      super(wrapped, wrapped.getAttributes());
      this.contentType = contentType;
    }

    @Override
    @Nullable
    public String getContentType() {
      return contentType;
    }
  }

  @Override
  public Content importManifestByDigest(final String name, final DockerDigest digest, final Payload payload)
      throws IOException
  {
    // Imports skip manifest validation by passing false.
    return this.putManifestByDigest(name, digest, payload, false);
  }

  @Override
  public Content importManifestByTag(final String name, final String tag, final Payload payload) throws IOException {
    Content content = new Content(payload);
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(payload), DockerFacetUtils.HASH_ALGORITHMS)) {
      // Same path as putManifestByTag but without validation.
      return doPutManifestByTag(name, tag, tempBlob, payload.getContentType(), content, false);
    }
  }

  @Override
  public Content importV1LayerMetadata(final String layerId, final Payload payload) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    Content content = new Content(payload);
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(content, DockerFacetUtils.HASH_ALGORITHMS)) {
      // Passing false lets imported layers refer to parents that have not been imported.
      doPutLayerMetadata(layerId, tempBlob, content, false);
    }
    return content;
  }

  @Override
  public Content importV1LayerContent(final String layerId, final Payload payload) throws IOException {
    // Stores the content through the normal path, which still requires the metadata to exist and
    // be in progress.
    putLayerContent(layerId, payload);

    String metadataAssetPath = DockerFacetDatabaseUtils.assetPath(DockerFacetUtils.v1layerMetadataName(layerId));
    Optional<FluentAsset> metadata = dockerContentFacet.findAsset(metadataAssetPath);
    if (metadata.isPresent()) {
      FluentAsset metadataAsset = metadata.get();
      AttributesMap formatAttributes = metadataAsset.attributes().child("docker");
      // Clearing inProgress directly completes the layer without a client checksum.
      formatAttributes.remove("inProgress");
      metadataAsset.withAttribute("docker", formatAttributes.backing());
    }

    return new Content(payload);
  }

  @Override
  public Content importV1ImagesIndex(final String name, final Payload content) throws IOException {
    putImagesIndex(name, content);
    return new Content(content);
  }

  @Override
  public Content importV1Tag(final String name, final String tag, final Payload content) throws IOException {
    // Imported tags carry no daemon metadata, so any existing value on the tag component is kept.
    putTag(name, tag, null, content);
    return new Content(content);
  }
}
