/*
 * Stores and serves a hosted Docker registry's contents: legacy V1 image indexes, layer metadata,
 * layer content, checksums and tags, plus V2 blobs, chunked blob uploads, manifests by tag or
 * digest, the catalog and tag lists. Import methods write the same kinds of assets while skipping
 * most of the client-facing checks. Public write methods buffer the payload into a TempBlob hashed
 * with the shared hash algorithms. They then hand it to a method that reads the current storage
 * transaction from UnitOfWork. A V1 layer push must run in order: metadata creates an asset
 * flagged inProgress, content stores the layer and records its size and computed checksum, and the
 * checksum call compares the client's value and clears the flag. Reads treat flagged layers as
 * missing. V2 uploads stay with the upload manager until completion copies them into a blob asset
 * named by digest.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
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
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalDeleteBlob;
import org.sonatype.nexus.repository.transaction.TransactionalStoreBlob;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

/**
 * Docker {@link DockerHostedFacet} implementation.
 */
@Named
public class DockerHostedFacetImpl
    extends FacetSupport
    implements DockerHostedFacet
{
  /**
   * A tag has 1 to 128 characters: one word character (letter, digit or underscore) followed by up
   * to 127 word characters, dots or dashes. For example "v1.0-rc" passes, while ".x" and "-latest"
   * fail on the first character.
   */
  private static final Pattern VALID_TAG = Pattern.compile("^[\\w][\\w.-]{0,127}$");

  /**
   * Holds in-progress V2 blob uploads, addressed by the uuid handed out in beginBlobUpload, until
   * they are completed or cancelled.
   */
  private final UploadManager uploadManager;

  private final V2ManifestUtil v2ManifestUtil;

  private final DockerAssetSearch dockerAssetSearch;

  private final AssetManager assetManager;

  /**
   * Built in doInit because it needs the repository configuration; it stays null until then, which
   * doConfigure checks for.
   */
  private DockerWritePolicySelector dockerWritePolicySelector;

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    dockerWritePolicySelector = new DockerWritePolicySelector(configuration);
    // Registers the selector with the storage facet so that facet consults it when deciding write
    // rules for this repository.
    getRepository().facet(StorageFacet.class).registerWritePolicySelector(dockerWritePolicySelector);
  }

  @Inject
  public DockerHostedFacetImpl(final V2ManifestUtil v2ManifestUtil,
                               final AssetManager assetManager,
                               final DockerAssetSearch dockerAssetSearch)
  {
    // The blob store lookup is wrapped in a supplier, so the storage facet is resolved only when
    // the upload manager asks for a blob store, not while this object is being constructed.
    this.uploadManager = new UploadManagerImpl(() -> facet(StorageFacet.class).blobStore());
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.assetManager = assetManager;
    this.dockerAssetSearch = Preconditions.checkNotNull(dockerAssetSearch);
  }

  /**
   * Takes a ready-made UploadManager instead of creating one bound to this facet's blob store.
   */
  public DockerHostedFacetImpl(final UploadManager uploadManager,
      final V2ManifestUtil v2ManifestUtil,
      final AssetManager assetManager,
      final DockerAssetSearch dockerAssetSearch) {
    this.uploadManager = Preconditions.checkNotNull(uploadManager);
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.assetManager = assetManager;
    this.dockerAssetSearch = Preconditions.checkNotNull(dockerAssetSearch);
  }

  @Override
  @TransactionalTouchBlob
  public Content getImagesIndex(final String name) throws IOException {
    // The transactional annotation opens the storage transaction that UnitOfWork.currentTx()
    // returns here.
    StorageTx tx = UnitOfWork.currentTx();
    String imagesIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);
    Asset asset = DockerFacetDatabaseUtils.findAsset(tx, tx.findBucket(getRepository()), imagesIndexAssetName);
    if (asset == null) {
      throw new V1Exception.ImagesNotFound();
    }
    // requireBlob is used rather than a lookup that may return null, so an index asset whose blob
    // is gone fails here instead of returning empty content.
    return DockerFacetDatabaseUtils.toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  @Override
  public void putImagesIndex(final String name, final Payload content) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // Parsing once up front rejects malformed JSON with InvalidJson before any asset is created
      // or changed; the TempBlob is read again later, since each read opens a fresh stream.
      readImagesIndex(tempBlob);
      doPutImagesIndex(name, tempBlob, content);
    }
  }

  @TransactionalStoreBlob
  protected void doPutImagesIndex(final String name, final TempBlob imagesIndexContent, final Payload payload) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String imagesIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);
    Asset imagesIndexAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, imagesIndexAssetName);
    // On the first push for this name, the uploaded bytes are stored unchanged along with the
    // IMAGES asset kind.
    if (imagesIndexAsset == null) {
      imagesIndexAsset = tx.createAsset(bucket, getRepository().getFormat());
      imagesIndexAsset.name(imagesIndexAssetName);
      imagesIndexAsset.formatAttributes().set("asset_kind", AssetKind.IMAGES.name());
      DockerFacetDatabaseUtils.saveAsset(tx, imagesIndexAsset, imagesIndexContent, payload);
    }
    else {
      // On later pushes, the stored index and the new one are both parsed and passed to
      // mergeIndexes; what is saved is the serialized merge result, not the raw upload.
      List<Map<String, Object>> mergedIndex = DockerV1Utility.mergeIndexes(
          readImagesIndex(blobStreamSupplier(tx, imagesIndexAsset)),
          readImagesIndex(imagesIndexContent));
      byte[] buf = DockerFacetUtils.mapper.writeValueAsBytes(mergedIndex);
      // Each call to the supplier returns a new stream over the same buffer, so the merged bytes
      // can be read as many times as saveAsset needs.
      InputStreamSupplier indexStreamSupplier = () -> new ByteArrayInputStream(buf);
      DockerFacetDatabaseUtils.saveAsset(tx, imagesIndexAsset, indexStreamSupplier, payload);
    }
  }

  @Override
  @TransactionalTouchBlob
  public Content getLayerMetadata(final String layerId) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    StorageTx tx = UnitOfWork.currentTx();
    // findMetadataAsset throws ImageNotFound both for a missing layer and for one still flagged
    // inProgress, so a half-pushed layer is never served.
    Asset metadataAsset = findMetadataAsset(tx, layerId);
    Content content = DockerFacetDatabaseUtils.toContent(metadataAsset, tx.requireBlob(metadataAsset.requireBlobRef()));
    NestedAttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
    // copy checksum and size from asset to content headers
    content.getAttributes().set("X-Docker-Size", metadataFormatAttributes.get("X-Docker-Size"));
    content.getAttributes().set("X-Docker-Checksum-Payload", metadataFormatAttributes.get("X-Docker-Checksum-Payload"));
    return content;
  }

  @Override
  public void putLayerMetadata(final String layerId, final Payload content) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      doPutLayerMetadata(layerId, tempBlob, content);
    }
  }

  @TransactionalStoreBlob
  protected void doPutLayerMetadata(final String layerId,
                                    final TempBlob layerMetadataContent,
                                    final Payload payload) throws IOException
  {
    // The JSON body must carry an id equal to the layer id in the request; for example, a body
    // with "id":"abc" is accepted for layer abc and rejected for layer def.
    Map<String, Object> layerMetadata = DockerFacetUtils.readLayerMetadata(layerMetadataContent);
    if (!layerMetadata.containsKey("id")) {
      throw new V1Exception.InvalidLayerMetadata("Missing key 'id' in JSON");
    }
    if (!layerMetadata.get("id").equals(layerId)) {
      throw new V1Exception.InvalidLayerMetadata("JSON data contains invalid id");
    }

    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);
    String parentId = (String) layerMetadata.get("parent");
    Asset parentAsset = null;
    List<String> ancestry = null;
    // A declared parent must already exist and have finished its push (its inProgress flag
    // cleared); otherwise the child is refused.
    if (parentId != null) {
      parentAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, DockerFacetUtils.v1layerMetadataName(parentId));
      if (parentAsset == null || Boolean.TRUE.equals(parentAsset.formatAttributes().get("inProgress"))) {
        throw new V1Exception.InvalidLayerMetadata("Image depends on a non existing parent");
      }
    }
    if (parentAsset != null) {
      // Ancestry is the parent's stored list with this layer put in front. For example, parent P
      // with ancestry [P, G] gives child C the list [C, P, G], and a layer with no parent gets
      // [C].
      ancestry = parentAsset.formatAttributes().get("ancestry", DockerAttributes.T_ANCESTRY);
    }
    if (ancestry == null) {
      ancestry = Lists.newArrayList();
    }
    ancestry.add(0, layerId);

    Asset metadataAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, metadataAssetName);
    AttributesMap metadataFormatAttributes;
    // A new metadata asset starts flagged inProgress, which hides it from reads until
    // doPutLayerChecksum clears the flag.
    if (metadataAsset == null) {
      metadataAsset = tx.createAsset(bucket, getRepository().getFormat());
      metadataAsset.name(metadataAssetName);
      metadataFormatAttributes = metadataAsset.formatAttributes();
      metadataFormatAttributes.set("layerId", layerId);
      metadataFormatAttributes.set("asset_kind", AssetKind.LAYER_METADATA.name());
      metadataFormatAttributes.set("inProgress", true);
    }
    else {
      metadataFormatAttributes = metadataAsset.formatAttributes();
      // Metadata may be re-pushed only while the layer is still in progress; once the checksum has
      // been confirmed, a second push raises ImageAlreadyExists.
      if (!Boolean.TRUE.equals(metadataFormatAttributes.get("inProgress"))) {
        throw new V1Exception.ImageAlreadyExists();
      }
      // The stored checksum is dropped because calculateChecksum takes the metadata asset as an
      // input, so new metadata makes the old value stale; it is recomputed only when content is
      // pushed again.
      metadataFormatAttributes.remove("X-Docker-Checksum-Payload");
    }
    // parent is null for a root layer; arch and os are copied straight from the client JSON and
    // may be null.
    metadataFormatAttributes.set("parent", parentId);
    metadataFormatAttributes.set("ancestry", ancestry);
    metadataFormatAttributes.set("arch", layerMetadata.get("architecture"));
    metadataFormatAttributes.set("os", layerMetadata.get("os"));

    DockerFacetDatabaseUtils.saveAsset(tx, metadataAsset, layerMetadataContent, payload);
  }

  @Override
  @TransactionalTouchBlob
  public Content getLayerContent(final String layerId) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    StorageTx tx = UnitOfWork.currentTx();
    String layerAssetName = DockerFacetUtils.v1layerContentName(layerId);
    // Called only for its check: layer content is served only when the metadata exists and is no
    // longer in progress.
    findMetadataAsset(tx, layerId); // just check if metadata exists
    Asset layerAsset = DockerFacetDatabaseUtils.findAsset(tx, tx.findBucket(getRepository()), layerAssetName);
    if (layerAsset == null) {
      throw new V1Exception.ImageNotFound();
    }
    return DockerFacetDatabaseUtils.toContent(layerAsset, tx.requireBlob(layerAsset.requireBlobRef()));
  }

  @Override
  public void putLayerContent(final String layerId, final Payload content) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      doPutLayerContent(layerId, tempBlob, content);
    }
  }

  @TransactionalStoreBlob
  protected void doPutLayerContent(final String layerId, final TempBlob layerContent, final Payload payload) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);
    String layerAssetName = DockerFacetUtils.v1layerContentName(layerId);

    // Content can be pushed only after metadata has been pushed for the same layer id and while
    // that metadata is still in progress.
    Asset metadataAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, metadataAssetName);
    if (metadataAsset == null) {
      throw new V1Exception.ImageNotFound();
    }
    AttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
    if (!Boolean.TRUE.equals(metadataFormatAttributes.get("inProgress"))) {
      throw new V1Exception.ImageAlreadyExists();
    }

    Asset layerAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, layerAssetName);
    if (layerAsset == null) {
      layerAsset = tx.createAsset(bucket, getRepository().getFormat());
      layerAsset.name(layerAssetName);
      AttributesMap layerFormatAttributes = layerAsset.formatAttributes();
      layerFormatAttributes.set("layerId", layerId);
      layerFormatAttributes.set("asset_kind", AssetKind.LAYER_CONTENT.name());
    }
    // After the layer blob is saved, its size and a checksum computed from the metadata and layer
    // assets are recorded on the metadata asset. The explicit saveAsset persists those attribute
    // changes, and doPutLayerChecksum later compares the client's value against them.
    DockerFacetDatabaseUtils.saveAsset(tx, layerAsset, layerContent, payload);
    metadataFormatAttributes.set("X-Docker-Size", layerAsset.size());
    metadataFormatAttributes.set("X-Docker-Checksum-Payload",
        DockerFacetDatabaseUtils.calculateChecksum(tx, metadataAsset, layerAsset).toString());
    tx.saveAsset(metadataAsset);
  }

  @Override
  public void putLayerChecksum(final String layerId, final String checksum) {
    DockerFacetUtils.validateLayerId(layerId);

    // A null checksum means the client sent no checksum header at all and is reported as
    // OldDocker; a blank one is InvalidChecksum.
    if (checksum == null) {
      throw new V1Exception.OldDocker("X-Docker-Checksum-Payload not set");
    }
    if (StringUtils.isBlank(checksum)) {
      throw new V1Exception.InvalidChecksum("Missing Image's checksum");
    }
    // The checksum must split into exactly two parts on ":": "sha256:abc" passes, while "abc" and
    // "a:b:c" fail. "sha256:" also fails, because split drops the trailing empty part and leaves
    // one element.
    if (checksum.split(":").length != 2) {
      throw new V1Exception.InvalidChecksum("Invalid checksum format");
    }

    // Format checks run before the transactional step, so badly formed checksums never touch
    // storage.
    doPutLayerChecksum(layerId, checksum);
  }

  @TransactionalStoreMetadata
  protected void doPutLayerChecksum(final String layerId, final String checksum) {
    StorageTx tx = UnitOfWork.currentTx();
    String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);
    Asset metadataAsset = DockerFacetDatabaseUtils.findAsset(tx, tx.findBucket(getRepository()), metadataAssetName);
    if (metadataAsset == null) {
      throw new V1Exception.ImageNotFound();
    }
    AttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
    if (!Boolean.TRUE.equals(metadataFormatAttributes.get("inProgress"))) {
      throw new V1Exception.ImageAlreadyExists("Cannot set this image checksum");
    }

    // This is an exact string comparison with the value doPutLayerContent stored; if content was
    // never pushed, the stored value is null and the comparison fails as a mismatch.
    Object actualChecksum = metadataFormatAttributes.get("X-Docker-Checksum-Payload");
    if (!checksum.equals(actualChecksum)) {
      log.error("Wrong checksum. Actual: {}; Expected: {}", actualChecksum, checksum);
      throw new V1Exception.InvalidChecksum("Checksum mismatch");
    }

    // Clearing inProgress completes the push: from here on findMetadataAsset returns the layer,
    // and other layers may name it as their parent.
    metadataFormatAttributes.remove("inProgress");
    tx.saveAsset(metadataAsset);
  }

  @Override
  @TransactionalTouchMetadata
  public Content getLayerAncestry(final String layerId) throws IOException {
    DockerFacetUtils.validateLayerId(layerId);
    StorageTx tx = UnitOfWork.currentTx();
    Asset metadataAsset = findMetadataAsset(tx, layerId);

    // The query becomes "component IS NOT NULL AND attributes.<format>.layerId = :layerId", with
    // the repository's format name in the middle. It matches assets attached to a component, such
    // as tag assets from doPutTag, and leaves out the component-less metadata and content assets
    // that also carry layerId.
    String where = String.format("%s IS NOT NULL AND %s.%s.%s = :layerId",
        "component",
        "attributes",
        getRepository().getFormat(),
        "layerId");

    Map<String, Object> parameters = new HashMap<>();
    parameters.put("layerId", layerId);

    // mark the tag assets referencing this layer as downloaded
    Iterable<Asset> tagAssets = tx.findAssets(where, parameters, ImmutableList.of(getRepository()), null);
    for (Asset tagAsset : tagAssets) {
      // Each matching tag asset is saved only when the asset manager reports that its
      // last-downloaded value changed.
      maybeMarkDownloaded(tx, tagAsset);
    }

    // The stored ancestry list is returned as a JSON array, for example ["C","P","G"].
    String ancestry = DockerFacetUtils.mapper.writeValueAsString(metadataAsset.formatAttributes().get("ancestry"));
    return new Content(new StringPayload(ancestry, "application/json"));
  }

  @Override
  @Transactional
  public Content getTags(final String name) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    // Builds a map from tag (component version) to the layer id stored on that component; if two
    // components share a version, the later one overwrites the earlier.
    Iterable<Component> tagComponents = findComponents(tx, name);
    Map<String, String> tags = new HashMap<>();
    for (Component tagComponent : tagComponents) {
      tags.put(tagComponent.version(), tagComponent.formatAttributes().get("layerId", String.class));
    }
    // A name with no components at all is reported as an unknown repository rather than as an
    // empty tag map.
    if (tags.isEmpty()) {
      throw new V1Exception.RepositoryNotFound();
    }
    return new Content(new StringPayload(DockerFacetUtils.mapper.writeValueAsString(tags), "application/json"));
  }

  @Override
  @TransactionalTouchMetadata
  public Content getTag(final String name, final String tag) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    // Both the tag component and its V1 tag asset must exist; a missing one of either gives
    // TagNotFound.
    Component tagComponent = DockerFacetDatabaseUtils.findComponent(tx, getRepository(), name, tag);
    if (tagComponent == null) {
      throw new V1Exception.TagNotFound();
    }

    String tagAssetName = DockerFacetUtils.v1tagName(name, tag);
    Asset tagAsset = DockerFacetDatabaseUtils.findAsset(tx, tx.findBucket(getRepository()), tagAssetName);
    if (tagAsset == null) {
      throw new V1Exception.TagNotFound();
    }
    String layerId = tagComponent.formatAttributes().get("layerId", String.class);
    // The layer id is written as a JSON string, so layer abc becomes the body "abc" including the
    // quotes.
    Content content = new Content(new StringPayload(DockerFacetUtils.mapper.writeValueAsString(layerId), "application/json"));
    // Attributes derived from the stored tag asset are copied into the response, so they describe
    // that asset rather than the freshly built payload.
    Content.extractFromAsset(tagAsset, DockerFacetDatabaseUtils.HASH_ALGORITHMS, content.getAttributes());
    return content;
  }

  @Override
  public void putTag(final String name, final String tag, final Map<String, String> daemonMetadata, final Payload content) throws IOException {
    // The tag name is checked before the payload is buffered, so an invalid tag costs no temporary
    // blob.
    validateTagName(tag);
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      doPutTag(name, tag, daemonMetadata, tempBlob, content);
    }
  }

  @TransactionalStoreBlob
  protected void doPutTag(final String name,
                          final String tag,
                          final Map<String, String> daemonMetadata,
                          final TempBlob tagContent,
                          final Payload payload) throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String imageIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);
    String tagAssetName = DockerFacetUtils.v1tagName(name, tag);

    // A tag may be pushed only after an images index exists for the image name.
    Asset imageIndexAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, imageIndexAssetName);
    if (imageIndexAsset == null) {
      throw new V1Exception.ImagesNotFound();
    }

    // The layer id is read from the tag body, and findMetadataAsset requires that layer to exist
    // and be fully pushed.
    String layerId = DockerFacetUtils.readLayerId(tagContent);
    Asset metadataAsset = findMetadataAsset(tx, layerId);

    Component tagComponent = DockerFacetDatabaseUtils.findComponent(tx, getRepository(), name, tag);
    if (tagComponent == null) {
      tagComponent = tx.createComponent(bucket, getRepository().getFormat()).name(name).version(tag);
    }
    NestedAttributesMap tagComponentFormatAttributes = tagComponent.formatAttributes();
    tagComponentFormatAttributes.set("imageName", name);
    tagComponentFormatAttributes.set("imageTag", tag);
    tagComponentFormatAttributes.set("layerId", layerId);
    // The component keeps its own copy of the layer's ancestry alongside the name, tag and layer
    // id.
    tagComponentFormatAttributes.set("layerAncestry", metadataAsset.formatAttributes().get("ancestry"));

    NestedAttributesMap tagDaemonMetadata = tagComponentFormatAttributes.child("daemonMetadata");
    // Clearing first means daemon metadata from an earlier push of the same tag is replaced, not
    // mixed with the new entries.
    tagDaemonMetadata.clear();
    for (Map.Entry<String, String> entry : daemonMetadata.entrySet()) {
      tagDaemonMetadata.set(entry.getKey(), entry.getValue());
    }

    // The component is saved before the tag asset is created so the new asset can be attached to
    // it.
    tx.saveComponent(tagComponent);

    Asset tagAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, tagAssetName);
    if (tagAsset == null) {
      tagAsset = tx.createAsset(bucket, tagComponent);
      tagAsset.name(tagAssetName);
      tagAsset.formatAttributes().set("asset_kind", AssetKind.TAG.name());
    }
    // layerId is set on the tag asset on every push; getLayerAncestry's query matches tag assets
    // on this attribute.
    tagAsset.formatAttributes().set("layerId", layerId);
    DockerFacetDatabaseUtils.saveAsset(tx, tagAsset, tagContent, payload);
  }

  private Iterable<Component> findComponents(final StorageTx tx, final String name) {
    // Matches every component with this name in the repository, whatever its version.
    return tx.findComponents(Query.builder().where("name").eq(name).build(), Collections.singletonList(getRepository()));
  }

  @Override
  @TransactionalTouchBlob
  public Content getBlob(final DockerDigest digest) {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    // Blob asset names come from the digest alone, so the same digest pushed under different image
    // names in this repository resolves to one asset.
    String blobName = DockerFacetUtils.blobName(digest);
    Asset asset = DockerFacetDatabaseUtils.findAsset(tx, bucket, blobName);
    if (asset == null) {
      throw new V2Exception.BlobNotFound(digest);
    }
    return DockerFacetDatabaseUtils.toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  @Override
  @TransactionalDeleteBlob
  public void deleteBlob(final DockerDigest digest) {
    StorageTx tx = UnitOfWork.currentTx();
    String blobName = DockerFacetUtils.blobName(digest);
    Asset asset = DockerFacetDatabaseUtils.findAsset(tx, tx.findBucket(getRepository()), blobName);
    if (asset == null) {
      throw new V2Exception.BlobNotFound(digest);
    }
    tx.deleteAsset(asset);
  }

  @Override
  public String beginBlobUpload(final String name) throws IOException {
    // The returned uuid is what the client passes to later chunk, progress, completion and cancel
    // calls.
    Upload upload = uploadManager.startUpload(name);
    return upload.getUuid();
  }

  @Override
  public Range<Long> uploadBlobRange(final String name, final String uuid, final Optional<Range<Long>> range, final Payload payload) throws IOException {
    try {
      // Range errors from the upload manager are turned into the V2 RangeInvalid error the client
      // expects.
      return uploadManager.add(name, uuid, range, payload);
    }
    catch (InvalidUploadRangeException e) {
      throw new V2Exception.RangeInvalid(e.getMessage());
    }
  }

  @Override
  public UploadCompletion completeBlobUpload(final String name, final String uuid, final DockerDigest digest, final Optional<Range<Long>> range, final Payload payload)
      throws IOException
  {
    Upload upload;
    try {
      // An IllegalStateException from the upload manager is reported to the client as an unknown
      // upload.
      upload = uploadManager.complete(name, uuid, range, payload);
    }
    catch (InvalidUploadRangeException e) {
      throw new V2Exception.RangeInvalid(e.getMessage());
    }
    catch (IllegalStateException e) {
      log.warn("Failed to complete upload", e);
      throw new V2Exception.BlobUploadUnknown(e.getMessage());
    }
    // TODO: handle DELETE of upload on failure in saveUploadToAsset
    Content content = saveUploadToAsset(upload, digest);
    // cancel runs only after saveUploadToAsset has consumed the upload's stream, so the upload is
    // dropped once its data has been stored or matched to an existing blob.
    uploadManager.cancel(uuid);
    String location = null;
    // A Location value is produced only when a base URL is known; it takes the form base + "/v2/"
    // + name + "/blobs/" + digest.
    if (BaseUrlHolder.isSet()) {
      location = BaseUrlHolder.get() + "/v2/" + name + "/blobs/" + digest;
    }
    // The reported range covers the whole upload; for example, a 1000-byte upload gives "0-999".
    return new UploadCompletion(
        content,
        location,
        content.getAttributes().get("Docker-Content-Digest", String.class),
        "0-" + (upload.length() - 1));

  }

  @TransactionalStoreBlob
  protected Content saveUploadToAsset(final Upload upload, final DockerDigest digest) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String blobName = DockerFacetUtils.blobName(digest);
    Asset asset = DockerFacetDatabaseUtils.findAsset(tx, bucket, blobName);
    InputStream inputStream = upload.getInputStream();
    Content content;
    // For a new digest, the upload is copied into a hashed TempBlob and stored through doPutBlob.
    if (asset == null) {
      StorageFacet storageFacet = facet(StorageFacet.class);
      try (TempBlob tempBlob = storageFacet.createTempBlob(inputStream, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
        content = doPutBlob(DockerFacetUtils.blobName(digest), digest, tempBlob);
      }
    }
    else {
      // confirm that the digest sent by the client is the same as our calculated digest.
      DockerFacetUtils.validateContentDigest(inputStream, digest);
      log.debug("Digest {} already exists, discarding.", digest);
      log.debug("UUID ALREADY exists " + upload.getUuid());
      content = DockerFacetDatabaseUtils.toContent(asset, tx.requireBlob(asset.requireBlobRef()));
    }
    return content;
  }

  @Override
  public void deleteUpload(final String name, final String uuid) throws IOException {
    try {
      // Cancel failures are reported as an unknown upload, matching completeBlobUpload and
      // getBlobUploadProgress.
      uploadManager.cancel(uuid);
    }
    catch (IllegalStateException e) {
      log.warn("Failed to cancel upload", e);
      throw new V2Exception.BlobUploadUnknown(e.getMessage());
    }
  }

  @Override
  public void purgeUploads(final Duration age) {
    // Purging is left entirely to the upload manager, with age as its threshold.
    uploadManager.purgeUploads(age);
  }

  @Override
  public long getBlobUploadProgress(final String name, final String uuid) throws IOException {
    try {
      // Progress is the offset the upload manager reports for this upload; an unknown uuid
      // surfaces as BlobUploadUnknown.
      return uploadManager.offset(name, uuid);
    }
    catch (IllegalStateException e) {
      log.warn("Failed to evaluate upload progress", e);
      throw new V2Exception.BlobUploadUnknown(e.getMessage());
    }
  }

  @Override
  @Transactional
  public Content getCatalog() throws IOException {
    V2CatalogResult catalog = new V2CatalogResult();
    // Catalog entries are the distinct component names in this repository, already sorted by the
    // query's ORDER BY.
    Iterables.addAll(catalog.getRepositories(), getUniqueComponentNames());
    return new Content(new StringPayload(DockerFacetUtils.mapper.writeValueAsString(catalog), "application/json"));
  }

  @Override
  @Transactional
  public Content getTagList(final String name) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Iterable<Component> components = findComponents(tx, name);
    // A name with no components gives NameUnknown instead of an empty tag list.
    if (!components.iterator().hasNext()) {
      throw new V2Exception.NameUnknown(name);
    }
    V2TagListResult tagList = new V2TagListResult();
    tagList.setName(name);
    for (Component component : components) {
      tagList.getTags().add(component.version());
    }
    // sort(null) uses natural String order, which is lexicographic: ["v10", "latest", "v2"]
    // becomes ["latest", "v10", "v2"].
    tagList.getTags().sort(null);
    return new Content(new StringPayload(DockerFacetUtils.mapper.writeValueAsString(tagList), "application/json"));
  }

  @Override
  public Content putManifestByTag(final String name, final String tag, final Payload payload, final boolean verifyManifest) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(payload, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // The payload's content type may be null, and is passed on as the manifest content type.
      return doPutManifestByTag(name, tag, tempBlob, payload.getContentType(), verifyManifest);
    }
  }

  @TransactionalStoreBlob
  protected Content doPutManifestByTag(final String name,
                                       final String tag,
                                       final TempBlob manifestContent,
                                       @Nullable final String manifestContentType,
                                       final boolean verifyManifest) throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    // The digest is computed from the content itself and passed on, so the digest comparison in
    // doPutManifestByDigest always matches; this call still parses, optionally validates and
    // stores the manifest under its digest.
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    doPutManifestByDigest(name, tag, manifestDigest, manifestContent, manifestContentType, verifyManifest);

    // The tag asset is then written from the same TempBlob, so the manifest bytes are held by both
    // the digest-named asset and the tag asset.
    Component tagComponent = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx, bucket, getRepository(), name, tag);
    Asset tagAsset = DockerFacetDatabaseUtils.getOrCreateTagAsset(tx, bucket, tagComponent, name, tag, manifestDigest);
    return DockerFacetDatabaseUtils.saveAsset(tx, tagAsset, manifestContent, manifestDigest, manifestContentType, null);
  }

  @Override
  public Content putManifestByDigest(final String name,
                                     final DockerDigest digest,
                                     final Payload payload,
                                     final boolean verifyManifest)
      throws IOException
  {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(payload, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      // Passing a null tag means validateManifest checks the manifest without any tag.
      return doPutManifestByDigest(name, null, digest, tempBlob, payload.getContentType(), verifyManifest);
    }
  }

  @TransactionalStoreBlob
  protected Content doPutManifestByDigest(final String name,
                                          @Nullable final String tag,
                                          final DockerDigest digest,
                                          final TempBlob manifestContent,
                                          @Nullable final String manifestContentType,
                                          final boolean verifyManifest)
      throws IOException
  {

    // Parsing happens first, so a malformed manifest fails before any validation or storage.
    V2Manifest manifest = v2ManifestUtil.readManifest(manifestContent, name, manifestContentType);

    Repository repository = getRepository();
    if (verifyManifest) {
      v2ManifestUtil.validateManifest(repository, name, tag, manifest);
    }


    // The client-supplied digest must equal the one computed from the uploaded bytes, or
    // DigestInvalid is raised before anything is stored.
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    if (!manifestDigest.equals(digest)) {
      throw new V2Exception.DigestInvalid("digest mismatch");
    }

    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(repository);
    // The manifest asset is named from the image name and digest; an existing asset with that name
    // is reused and overwritten.
    Asset manifestAsset = DockerFacetDatabaseUtils.getOrCreateManifestAsset(tx, bucket, repository.getFormat(), name, manifestDigest);
    return DockerFacetDatabaseUtils.saveAsset(tx, manifestAsset, manifestContent, manifestDigest, manifestContentType, null);
  }

  @Override
  @TransactionalStoreBlob
  public Content importManifestByDigest(final String name, final DockerDigest digest, final Payload payload)
      throws IOException
  {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(payload, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      // Imports always parse the manifest as "application/json", whatever the payload says, and
      // store the manifest's own media type as the content type; validateManifest is not called.
      V2Manifest manifest = v2ManifestUtil.readManifest(tempBlob, name, "application/json");
      // Although imports skip validation, a digest-addressed import still has to match the
      // computed digest.
      DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(tempBlob);
      if (!manifestDigest.equals(digest)) {
        throw new V2Exception.DigestInvalid("digest mismatch");
      }

      Asset manifestAsset = DockerFacetDatabaseUtils.getOrCreateManifestAsset(tx, bucket, getRepository().getFormat(), name, manifestDigest);
      return DockerFacetDatabaseUtils.saveAsset(tx, manifestAsset, tempBlob, manifestDigest, manifest.getMediaType(), null);
    }
  }

  @Override
  @TransactionalStoreBlob
  public Content importManifestByTag(final String name, final String tag, final Payload payload) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(payload, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      // With no digest supplied, the tag import has nothing to compare, so it stores the manifest
      // under whatever digest its bytes produce.
      V2Manifest manifest = v2ManifestUtil.readManifest(tempBlob, name, "application/json");
      DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(tempBlob);

      Component tagComponent = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx, bucket, getRepository(), name, tag);
      Asset tagAsset = DockerFacetDatabaseUtils.getOrCreateTagAsset(tx, bucket, tagComponent, name, tag, manifestDigest);
      return DockerFacetDatabaseUtils.saveAsset(tx, tagAsset, tempBlob, manifestDigest, manifest.getMediaType(), null);
    }
  }

  @Override
  @TransactionalStoreBlob
  public Content importV1LayerMetadata(final String layerId, final Payload payload) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(payload, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());
      String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);
      // Unlike doPutLayerMetadata, this sets no id check, layerId, asset_kind or inProgress flag,
      // so the imported layer is readable through findMetadataAsset at once.
      Asset metadataAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, metadataAssetName);
      if (metadataAsset == null) {
        metadataAsset = tx.createAsset(bucket, getRepository().getFormat());
        metadataAsset.name(metadataAssetName);
      }
      return DockerFacetDatabaseUtils.saveAsset(tx, metadataAsset, tempBlob, payload);
    }
  }

  @Override
  @TransactionalStoreBlob
  public Content importV1LayerContent(final String layerId, final Payload payload) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(payload, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());
      String layerAssetName = DockerFacetUtils.v1layerContentName(layerId);
      // The layer content is stored without requiring any metadata asset, and no size or checksum
      // is written back onto metadata.
      Asset layerAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, layerAssetName);
      if (layerAsset == null) {
        layerAsset = tx.createAsset(bucket, getRepository().getFormat());
        layerAsset.name(layerAssetName);
      }
      return DockerFacetDatabaseUtils.saveAsset(tx, layerAsset, tempBlob, payload);
    }
  }

  @Override
  public Content importV1ImagesIndex(final String name, final Payload content) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());
      String imagesIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);
      // The stored index is replaced outright by the payload rather than merged with the existing
      // one as doPutImagesIndex does.
      Asset imagesIndexAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, imagesIndexAssetName);
      if (imagesIndexAsset == null) {
        imagesIndexAsset = tx.createAsset(bucket, getRepository().getFormat());
        imagesIndexAsset.name(imagesIndexAssetName);
      }
      return DockerFacetDatabaseUtils.saveAsset(tx, imagesIndexAsset, tempBlob, content);
    }
  }

  @Override
  public Content importV1Tag(final String name, final String tag, final Payload content) throws IOException {
    StorageFacet storageFacet = facet(StorageFacet.class);
    try (TempBlob tempBlob = storageFacet.createTempBlob(content, DockerFacetDatabaseUtils.HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());
      String tagAssetName = DockerFacetUtils.v1tagName(name, tag);

      // A new component is saved immediately; neither the component nor the tag asset gets the
      // layerId or daemon metadata attributes that doPutTag sets.
      Component tagComponent = DockerFacetDatabaseUtils.findComponent(tx, getRepository(), name, tag);
      if (tagComponent == null) {
        tagComponent = tx.createComponent(bucket, getRepository().getFormat()).name(name).version(tag);
        tx.saveComponent(tagComponent);
      }
      Asset tagAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, tagAssetName);
      if (tagAsset == null) {
        tagAsset = tx.createAsset(bucket, tagComponent);
        tagAsset.name(tagAssetName);
        tagAsset.formatAttributes().set("asset_kind", AssetKind.TAG.name());
      }
      return DockerFacetDatabaseUtils.saveAsset(tx, tagAsset, tempBlob, content);
    }
  }

  private static final String SQL_FIELD_NAME = "name";

  private static final String DISTINCT_COMPONENT_NAME_QUERY =
      "SELECT DISTINCT(%s) AS %s FROM component WHERE %s=:bucket ORDER BY %s";

  private Iterable<String> getUniqueComponentNames() {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    // Expands to "SELECT DISTINCT(name) AS name FROM component WHERE bucket=:bucket ORDER BY
    // name", with the bucket bound by its record id.
    String sql = String.format(DISTINCT_COMPONENT_NAME_QUERY,
        SQL_FIELD_NAME,
        SQL_FIELD_NAME,
        "bucket",
        SQL_FIELD_NAME);
    Map<String, Object> sqlParams = ImmutableMap.of("bucket", AttachedEntityHelper.id(bucket));
    // Iterables.transform gives a lazy view, so names are pulled from the query results only as
    // the caller iterates, which getCatalog does inside its transaction.
    return Iterables.transform(tx.browse(sql, sqlParams), document -> document.field("name", String.class));
  }

  @Override
  @TransactionalTouchBlob
  public Content getManifestByTag(final String name, final String tag, final V2Manifest.SchemaVersion schemaVersion) throws IOException {
    // look the asset
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    // V2 tags are looked up through tagName, a different naming scheme from the v1tagName used by
    // the V1 methods.
    Asset tagAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, DockerFacetUtils.tagName(name, tag));
    // if asset is missing throw exception
    if (tagAsset == null) {
      throw new V2Exception.ManifestUnknownByTag(name, tag);
    }
    Blob blob = tx.requireBlob(tagAsset.requireBlobRef());
    Content manifestContent = DockerFacetDatabaseUtils.toContent(tagAsset, blob);
    // mayDowngrade may return content converted to the requested schema version instead of the
    // stored manifest.
    Content content = v2ManifestUtil.mayDowngrade(manifestContent, name, tag, schemaVersion, getRepository());
    // Attributes derived from the stored tag asset are copied onto the returned content, which may
    // be the converted one.
    Content.extractFromAsset(tagAsset, DockerFacetDatabaseUtils.HASH_ALGORITHMS, content.getAttributes());
    // The media type is worked out from the stored blob and asset, not from any downgraded body.
    String contentType = resolveMediaType(name, tagAsset, blob, content);
    return new DockerManifestContent(content, contentType);
  }


  @Override
  @TransactionalTouchBlob
  public Content getManifestByDigest(final String name, final DockerDigest digest) {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    Asset manifestAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, DockerFacetUtils.manifestName(name, digest));
    if (manifestAsset == null) {
      // look for alternate tag manifest, if not found, throw exception
      Set<String> assetNames = dockerAssetSearch.findByContentDigest(digest, bucket.getRepositoryName());
      manifestAsset = !assetNames.isEmpty() ? tx.findAssetWithProperty("name", assetNames.iterator().next(), bucket) : null;
      if (manifestAsset == null) {
        throw new V2Exception.ManifestUnknownByDigest(name, digest);
      }
    }
    Blob blob = tx.requireBlob(manifestAsset.requireBlobRef());
    Content content = DockerFacetDatabaseUtils.toContent(manifestAsset, blob);

    String contentType = resolveMediaType(name, manifestAsset, blob, content);
    return new DockerManifestContent(content, contentType);
  }

  private String resolveMediaType(final String name, final Asset manifestAsset, final Blob blob,
      final Content content)
  {
    String contentType = content.getContentType();
    // Only a generic "application/json" type is refined: the stored manifest is parsed, and its
    // mediaType field wins when present. A parse failure is logged and the generic type is kept.
    if ("application/json".equalsIgnoreCase(contentType)) {
      try {
        V2Manifest v2Manifest = v2ManifestUtil.readManifest(blob::getInputStream, name, manifestAsset.contentType());
        if (v2Manifest.getMediaType() != null) {
          contentType = v2Manifest.getMediaType();
        }
      }
      catch (IOException e) {
        log.warn("Error occurred negotiating content type", e);
      }
    }
    return contentType;
  }

  @Override
  @TransactionalDeleteBlob
  public void deleteManifest(final String name, final DockerDigest digest) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    boolean changed = false;
    // Both deletion paths always run, since neither result short-circuits the other;
    // ManifestUnknownByDigest is raised only when neither removed anything.
    if (maybeDeleteByContentDigest(tx, bucket, digest, name)) {
      changed = true;
    }

    if (maybeDeleteByTag(tx, bucket, digest)) {
      changed = true;
    }

    if (!changed) {
      throw new V2Exception.ManifestUnknownByDigest(name, digest);
    }
  }

  @TransactionalDeleteBlob
  private boolean maybeDeleteByTag(final StorageTx tx, final Bucket bucket, final DockerDigest digest) {
    // Each asset found by content digest has its whole component deleted, which removes tag
    // entries pointing at this manifest. deleted becomes true for every non-null name returned,
    // whether or not an asset with that name is still found.
    Set<String> manifestAssetNames = dockerAssetSearch.findByContentDigest(digest, bucket.getRepositoryName());
    boolean deleted = false;
    if (!manifestAssetNames.isEmpty()) {
      for (String manifestAssetName : manifestAssetNames) {
        if (manifestAssetName != null) {
          Asset asset = tx.findAssetWithProperty("name", manifestAssetName, bucket);
          if (asset != null) {
            tx.deleteComponent(tx.findComponent(asset.componentId()));
          }
          deleted = true;
        }
      }
    }
    return deleted;
  }

  @TransactionalDeleteBlob
  private boolean maybeDeleteByContentDigest(final StorageTx tx,
                                             final Bucket bucket,
                                             final DockerDigest digest,
                                             final String name) throws IOException
  {
    Asset manifestAsset = DockerFacetDatabaseUtils.findAsset(tx, bucket, DockerFacetUtils.manifestName(name, digest));
    if (manifestAsset != null) {
      // TODO: make sure the manifest is valid
      BlobRef blobRef = manifestAsset.requireBlobRef();
      // The stored manifest is parsed before deletion; an IOException from parsing propagates and
      // nothing is deleted by this path.
      v2ManifestUtil.readManifest(tx.requireBlob(blobRef)::getInputStream, name, manifestAsset.contentType());
      tx.deleteAsset(manifestAsset);
      return true;
    }
    return false;
  }

  @TransactionalStoreBlob
  protected Content doPutBlob(final String name, final DockerDigest digest, final TempBlob blobContent) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    Asset asset = DockerFacetDatabaseUtils.findAsset(tx, bucket, name);
    // A new blob asset is marked with the BLOB kind; every blob is stored with the fixed content
    // type "application/gzip".
    if (asset == null) {
      asset = tx.createAsset(bucket, getRepository().getFormat());
      asset.name(name);
      asset.formatAttributes().set("asset_kind", AssetKind.BLOB.name());
    }
    // TODO: consider if correct contentType here
    return DockerFacetDatabaseUtils.saveAsset(tx, asset, blobContent, digest, "application/gzip", null);

  }

  private Asset findMetadataAsset(final StorageTx tx, final String layerId) {
    Asset metadataAsset = DockerFacetDatabaseUtils.findAsset(tx, tx.findBucket(getRepository()),
        DockerFacetUtils.v1layerMetadataName(layerId));
    // Missing and in-progress layers both give ImageNotFound, which is how getLayerMetadata,
    // getLayerContent, getLayerAncestry and doPutTag hide partly pushed layers.
    if (metadataAsset == null || Boolean.TRUE.equals(metadataAsset.formatAttributes().get("inProgress"))) {
      throw new V1Exception.ImageNotFound();
    }
    return metadataAsset;
  }

  private List<Map<String, Object>> readImagesIndex(final InputStreamSupplier imagesIndexContent) throws IOException {
    // Each call opens a fresh stream from the supplier and closes it afterwards; JSON syntax or
    // mapping errors become InvalidJson, while other IOExceptions propagate unchanged.
    try (InputStream in = imagesIndexContent.get()) {
      return DockerFacetUtils.mapper.readValue(in, DockerFacetUtils.V1_IMAGE_INDEX_TYPE_REF);
    }
    catch (JsonProcessingException e) {
      throw new V1Exception.InvalidJson();
    }
  }

  /**
   * Validates the given tag name against a predefined regex.
   */
  private void validateTagName(final String tag) {
    if (!VALID_TAG.matcher(tag).matches()) {
      throw new V1Exception.InvalidTagName();
    }
  }

  private InputStreamSupplier blobStreamSupplier(final StorageTx tx, final Asset asset) {
    // The method reference postpones opening the blob's stream until the supplier's get() is
    // called.
    return tx.requireBlob(asset.requireBlobRef())::getInputStream;
  }

  private void maybeMarkDownloaded(final StorageTx tx, final Asset asset) {
    // The asset is saved only when the asset manager reports that it changed the last-downloaded
    // value, which avoids writes on repeated reads.
    if (assetManager.maybeUpdateLastDownloaded(asset)) {
      tx.saveAsset(asset);
    }
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    // Reconfiguration before doInit has created the selector is ignored; afterwards the selector
    // receives the new configuration.
    if (dockerWritePolicySelector != null) {
      dockerWritePolicySelector.setConfiguration(configuration);
    }
  }

  /**
   * Wraps existing content so that its payload and attributes pass through unchanged while
   * getContentType returns the resolved manifest media type.
   */
  class DockerManifestContent
      extends Content
  {
    private final String contentType;

    public DockerManifestContent(final Content wrapped, final String contentType) {
      super(wrapped, wrapped.getAttributes());
      this.contentType = contentType;
    }

    @Nullable
    @Override
    public String getContentType() {
      return contentType;
    }
  }
}
