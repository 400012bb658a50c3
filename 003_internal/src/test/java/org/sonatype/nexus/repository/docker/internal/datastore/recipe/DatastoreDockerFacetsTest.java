/*
 * Runs the inherited hosted facet scenarios on datastore storage, then tests the datastore content
 * facet's blob checks, V1 ancestry, child assets, foreign layers and paging, the garbage
 * collection cutoff, the restore of each asset kind, and content-digest search. The repository
 * override replaces content, facet and repository on each call, so the assertions after a later
 * call go to the new repository. call and run execute the work directly.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import org.junit.Test;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V2CatalogResult;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.orient.DockerHostedFacetImplTest;
import org.sonatype.nexus.repository.search.query.SearchQueryService;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.transaction.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The hosted facet's jobs of the orient test, run on datastore storage, then the jobs of the datastore content,
 * garbage collection and restore facets and of the asset search. The facets are called directly, as the content
 * API commits each write.
 */
public class DatastoreDockerFacetsTest
    extends DockerHostedFacetImplTest
{
  /**
   * The content facet of the repository built last, used for the lower-level put, get and query
   * calls that the tests make past the hosted facet.
   */
  private DockerContentFacetImpl content;

  private Repository repository;

  /**
   * Sets the base URL, then builds a datastore repository that carries the storage write and
   * latest policies as attributes; facet is inherited and is assigned the datastore hosted facet
   * here.
   */
  @Override
  protected void repository(final String name, final String writePolicy, final boolean latestPolicy) throws Exception {
    BaseUrlHolder.set("http://localhost:8081/repository/" + name);
    content = new DockerContentFacetImpl(new FormatStoreManager("docker"));
    facet = new DockerHostedFacetImpl(new V2ManifestUtil(), new DockerAssetSearch(new SearchQueryService(manager)));
    repository = new RepositoryBuilder(name, "docker")
        .attribute("storage", "writePolicy", writePolicy)
        .attribute("storage", "latestPolicy", latestPolicy)
        .datastore(content).facet(facet)
        .facet(new DockerGCFacetImpl(new V2ManifestUtil()))
        .facet(new DockerRestoreFacetImpl(new V2ManifestUtil()))
        .build(manager);
  }

  /**
   * Returns the work's result directly, so any exception it throws reaches the test unchanged.
   */
  @Override
  protected <T> T call(final Operations.Work<T, Exception> work) throws Exception {
    return work.call();
  }

  @Override
  protected void run(final Operations.VoidWork<Exception> work) throws Exception {
    work.run();
  }

  /**
   * Imports keep the payload's content type, here none.
   */
  @Override
  protected String importedManifestType() {
    return null;
  }

  /**
   * The catalog's names come from a hash set, in no set order.
   */
  @Override
  @Test
  public void tagListAndCatalog() throws Exception {
    String image = image();
    for (String tag : new String[]{"9", "10"}) {
      facet.putManifestByTag("team/app", tag, payload(image, SCHEMA2), true);
    }
    facet.putManifestByTag("base", "1", payload(image, SCHEMA2), true);
    // The expected order, 10 before 9, is a string order of the tags, not a numeric or an
    // insertion order.
    assertEquals("{\"name\":\"team/app\",\"tags\":[\"10\",\"9\"]}", text(facet.getTagList("team/app")));
    String catalog = text(facet.getCatalog());
    assertEquals(ImmutableSet.of("base", "team/app"),
        ImmutableSet.copyOf(DockerFacetUtils.mapper.readValue(catalog, V2CatalogResult.class).getRepositories()));
    // An image name with no tags throws NameUnknown rather than giving an empty list.
    assertThrows(V2Exception.NameUnknown.class, () -> facet.getTagList("none"));
  }

  @Test
  public void layerMetadataIsSentAgainWhileInProgress() throws Exception {
    String id = layerId('d');
    String json = "{\"id\":\"" + id + "\"}";
    // Metadata is stored first, and then pushLayer is called with the same JSON before the
    // checksum is put; the layer must still read as tar afterwards.
    facet.putLayerMetadata(id, payload(json, null));
    facet.putLayerChecksum(id, pushLayer(id, json, "tar"));
    assertEquals("tar", text(facet.getLayerContent(id)));
  }

  @Test
  public void contentFacetGetsBlobsAndKeepsV1AncestryAndForeignLayers() throws Exception {
    // Bytes that do not hash to the claimed digest are rejected with DigestInvalid, and nothing is
    // left stored under that digest's path.
    assertThrows(V2Exception.DigestInvalid.class,
        () -> content.putBlob(digest("claimed"), new Content(payload("sent", null)), AssetKind.BLOB, new HashMap<>()));
    assertFalse(content.get("/v2/-/blobs/" + digest("claimed")).isPresent());
    // Put under its own digest, the blob is served from /v2/-/blobs/<digest> with a
    // Docker-Content-Digest attribute equal to that digest.
    content.putBlob(digest("sent"), new Content(payload("sent", null)), AssetKind.BLOB, new HashMap<>());
    Content blob = content.get("/v2/-/blobs/" + digest("sent")).get();
    assertEquals("sent", text(blob));
    assertEquals(digest("sent").toString(), blob.getAttributes().get("Docker-Content-Digest"));

    String a = layerId('a');
    String b = layerId('b');
    v1Tag("a", a, Collections.singletonList(a));
    v1Tag("b", b, Arrays.asList(b, a));
    // putAncestry goes by image name and layer id: only tag a, whose layer is a, takes [a, base],
    // while tag b keeps [b, a] even though its ancestry contains a.
    content.putAncestry("app", a, Arrays.asList(a, "base"));
    assertEquals(Arrays.asList(a, "base"), ancestry("a"));
    assertEquals(Arrays.asList(b, a), ancestry("b"));

    // b's metadata names a as its parent, so findV1ChildAssets(a) returns exactly this path, and
    // b, which has no recorded child, returns nothing.
    content.put("/v1/images/" + b + "/json", new Content(payload("{}", null)), AssetKind.LAYER_METADATA,
        new HashMap<>(ImmutableMap.of("layerId", b, "parent", a)));
    assertEquals("/v1/images/" + b + "/json", Iterables.getOnlyElement(content.findV1ChildAssets(a)).path());
    assertTrue(Iterables.isEmpty(content.findV1ChildAssets(b)));

    String digest = digest("foreign").toString();
    assertNull(content.getForeignLayerUrls(digest));
    // The URLs are absent until they are set, and the second update replaces the list instead of
    // appending: 1 and 2 are gone once 3 is written.
    content.updateForeignLayerUrls(digest, Arrays.asList("http://127.0.0.1/1", "http://127.0.0.1/2"));
    content.updateForeignLayerUrls(digest, Collections.singletonList("http://127.0.0.1/3"));
    assertEquals(Collections.singletonList("http://127.0.0.1/3"), content.getForeignLayerUrls(digest));
  }

  @Test
  public void v1ComponentsBeforeATimeComeInPages() throws Exception {
    OffsetDateTime before = OffsetDateTime.now();
    // Creates 1001 V1 tags, t0 to t1000: the first page holds 1000 of them and the second only
    // t1000, so a page holds at most 1000.
    for (int i = 0; i <= 1000; i++) {
      v1Tag("t" + i, layerId('a'), null);
    }
    // The V2 tag never shows up in any page, since the pages hold exactly the 1001 V1 tags.
    facet.putManifestByTag("app", "2", payload(image(), SCHEMA2), true);
    Continuation<FluentComponent> page = content.getV1ComponentsBeforeOffset(OffsetDateTime.now(), null);
    assertEquals(1000, Iterables.size(page));
    page = content.getV1ComponentsBeforeOffset(OffsetDateTime.now(), page.nextContinuationToken());
    assertEquals("t1000", Iterables.getOnlyElement(page).version());
    assertTrue(content.getV1ComponentsBeforeOffset(OffsetDateTime.now(), page.nextContinuationToken()).isEmpty());
    // Nothing was created before the earlier timestamp, so the first page for it is empty.
    assertTrue(content.getV1ComponentsBeforeOffset(before, null).isEmpty());
  }

  @Test
  public void garbageCollectionDeletesWhatNoTagUses() throws Exception {
    String image = image();
    facet.putManifestByTag("app", "1", payload(image, SCHEMA2), true);
    // Dropping the second layer gives a distinct manifest that is stored only by digest and that
    // no tag references.
    String untagged = image.replace("," + descriptor(LAYER2), "");
    facet.putManifestByDigest("app", digest(untagged), payload(untagged, SCHEMA2), true);
    push("listed");
    // child swaps the second layer for the pushed blob listed; it has no tag of its own and is
    // reached only through the list tagged multi.
    String child = image.replace(descriptor(LAYER2), descriptor("listed"));
    facet.putManifestByDigest("app", digest(child), payload(child, SCHEMA2), true);
    String list = "{\"schemaVersion\":2,\"mediaType\":\"" + LIST + "\",\"manifests\":[{\"mediaType\":\"" + SCHEMA2
        + "\",\"digest\":\"" + digest(child) + "\"}]}";
    facet.putManifestByTag("app", "multi", payload(list, LIST), true);
    DockerDigest lone = push("lone");

    String used = layerId('1');
    String last = layerId('2');
    String unused = layerId('3');
    for (String id : new String[]{used, last, unused}) {
      facet.putLayerChecksum(id, pushLayer(id, "{\"id\":\"" + id + "\"}", "tar"));
    }
    // 1000 V1 tags all point at used, last is referenced only by the restored tag last, and unused
    // has no tag.
    for (int i = 0; i < 1000; i++) {
      v1Tag("t" + i, used, Collections.singletonList(used));
    }
    repository.facet(DockerRestoreFacet.class).restoreV1Tag("tag", blob("\"" + last + "\"", null), "app", "last");

    DockerGCFacet gc = repository.facet(DockerGCFacet.class);
    // lone survives a run with 1 but not one with 0, so only the 0 run reaches content this fresh.
    gc.deleteUnusedManifestsAndImages(1);
    assertEquals("lone", text(facet.getBlob(lone)));
    gc.deleteUnusedManifestsAndImages(0);
    assertThrows(V2Exception.BlobNotFound.class, () -> facet.getBlob(lone));
    // After the 0 run, the untagged manifest and lone are gone, while manifests reached through a
    // tag or a tagged list, and every blob they name, remain; untagged V1 layers lose their
    // metadata.
    assertThrows(V2Exception.ManifestUnknownByDigest.class, () -> facet.getManifestByDigest("app", digest(untagged)));
    assertEquals(child, text(facet.getManifestByDigest("app", digest(child))));
    assertEquals(image, text(facet.getManifestByDigest("app", digest(image))));
    for (String blob : new String[]{CONFIG, LAYER1, LAYER2, "listed"}) {
      assertEquals(blob, text(facet.getBlob(digest(blob))));
    }
    assertEquals("tar", text(facet.getLayerContent(used)));
    assertEquals("tar", text(facet.getLayerContent(last)));
    assertThrows(V1Exception.ImageNotFound.class, () -> facet.getLayerMetadata(unused));
  }

  @Test
  public void garbageCollectionKeepsOldContentThatRecentContentUses() throws Exception {
    String layer = layerId('4');
    facet.putLayerChecksum(layer, pushLayer(layer, "{\"id\":\"" + layer + "\"}", "tar"));
    String image = image();
    // The layer is pushed and image() is called before the cutoff; the sleep keeps the V1 tag and
    // the manifest written next strictly after it.
    OffsetDateTime cutoff = OffsetDateTime.now();
    Thread.sleep(20);
    v1Tag("recent", layer, Collections.singletonList(layer));
    facet.putManifestByDigest("app", digest(image), payload(image, SCHEMA2), true);

    DockerGCFacetImpl gc = (DockerGCFacetImpl) repository.facet(DockerGCFacet.class);
    // Both phases run with the same cutoff, and the old layer and blobs must survive because the
    // content written after the cutoff still references them.
    gc.handleV1Assets(repository, cutoff);
    gc.handleV2Assets(repository, cutoff);
    assertEquals("tar", text(facet.getLayerContent(layer)));
    for (String blob : new String[]{CONFIG, LAYER1, LAYER2}) {
      assertEquals(blob, text(facet.getBlob(digest(blob))));
    }
  }

  @Test
  public void restoredAssetsAreServedAgain() throws Exception {
    DockerRestoreFacet restore = repository.facet(DockerRestoreFacet.class);
    for (String blob : new String[]{CONFIG, LAYER1, LAYER2}) {
      // Each restored blob is served by its digest right away.
      restore.restoreV2Blob("/v2/-/blobs/" + digest(blob), blob(blob, null));
      assertEquals(blob, text(facet.getBlob(digest(blob))));
    }
    String image = "{\"schemaVersion\":2,\"mediaType\":\"" + SCHEMA2 + "\",\"config\":" + descriptor(CONFIG)
        + ",\"layers\":[" + descriptor(LAYER1) + "," + descriptor(LAYER2) + "]}";
    restore.restoreV2Manifest("/v2/app/manifests/" + digest(image), blob(image, SCHEMA2), "app");
    // The restored manifest keeps the blob's content type, SCHEMA2.
    assertEquals(SCHEMA2, facet.getManifestByDigest("app", digest(image)).getContentType());
    restore.restoreV2Tag(blob(image, SCHEMA2), "app", "1");
    assertEquals(image, text(facet.getManifestByTag("app", "1", SchemaVersion.Schema2)));
    // Maps each path to the body restored there; the loop at the end reads every one back through
    // content.get.
    Map<String, String> restored = new HashMap<>();
    restored.put("/v2/_catalog", "{\"repositories\":[\"app\"]}");
    restored.put("/v2/app/tags/list", "{\"name\":\"app\",\"tags\":[\"1\"]}");
    restore.restoreV2Catalog("/v2/_catalog", blob(restored.get("/v2/_catalog"), null));
    restore.restoreV2TagsList("/v2/app/tags/list", blob(restored.get("/v2/app/tags/list"), null));

    String id = layerId('f');
    String json = "{\"id\":\"" + id + "\"}";
    restore.restoreV1LayerMetadata("/v1/images/" + id + "/json", blob(json, null), id, "json");
    String damaged = layerId('e');
    // A body that is not JSON is restored too, but getLayerMetadata later throws ImageNotFound for
    // it.
    restore.restoreV1LayerMetadata("/v1/images/" + damaged + "/json", blob("not json", null), damaged, "json");
    restore.restoreV1LayerContent("/v1/images/" + id + "/layer", blob("tar", null), id, "layer");
    restored.put("/v1/images/" + id + "/ancestry", "[\"" + id + "\"]");
    restore.restoreV1LayerAncestry("/v1/images/" + id + "/ancestry", blob(restored.get("/v1/images/" + id
        + "/ancestry"), null), id, "ancestry");
    restore.restoreV1Image("/v1/repositories/app/images", blob("[{\"id\":\"" + id + "\"}]", null));
    restore.restoreV1Tag("/v1/repositories/app/tags/v1", blob("\"" + id + "\"", null), "app", "v1");
    restored.put("/v1/repositories/app/tags", "{\"v1\":\"" + id + "\"}");
    restore.restoreV1Tags("/v1/repositories/app/tags", blob(restored.get("/v1/repositories/app/tags"), null));
    assertEquals(json, text(facet.getLayerMetadata(id)));
    assertThrows(V1Exception.ImageNotFound.class, () -> facet.getLayerMetadata(damaged));
    assertEquals("tar", text(facet.getLayerContent(id)));
    assertEquals("[{\"id\":\"" + id + "\"}]", text(facet.getImagesIndex("app")));
    assertEquals("\"" + id + "\"", text(facet.getTag("app", "v1")));
    for (Map.Entry<String, String> asset : restored.entrySet()) {
      assertEquals(asset.getValue(), text(content.get(asset.getKey()).get()));
    }
  }

  @Test
  public void manifestsAreFoundByContentDigestInTheirRepository() throws Exception {
    String image = image();
    facet.putManifestByTag("app", "1", payload(image, SCHEMA2), true);
    facet.putManifestByTag("team/app", "2", payload(image, SCHEMA2), true);
    DockerAssetSearch search = new DockerAssetSearch(new SearchQueryService(manager));
    // Finds the tag paths of every manifest in the named repository whose content digest matches,
    // across image names; an unknown digest gives an empty set.
    assertEquals(ImmutableSet.of("/v2/app/manifests/1", "/v2/team/app/manifests/2"),
        search.findByContentDigest(digest(image), "hosted"));
    assertEquals(Collections.emptySet(), search.findByContentDigest(digest("other"), "hosted"));
    // The new repository has no manifests, so the same digest finds nothing there: search is
    // scoped to the named repository.
    repository("other", "ALLOW", false);
    assertEquals(Collections.emptySet(), search.findByContentDigest(digest(image), "other"));
  }

  /**
   * A V1 tag of the app image on the layer, with the ancestry when given.
   */
  private void v1Tag(final String tag, final String layerId, final List<String> ancestry) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("layerId", layerId);
    // A null ancestry leaves layerAncestry unset rather than storing a null.
    if (ancestry != null) {
      attributes.put("layerAncestry", ancestry);
    }
    Content tagContent = new Content(payload("\"" + layerId + "\"", null));
    // The tag body, the quoted layer id, is ingested into a temp blob that try-with-resources
    // closes once putTag returns.
    try (TempBlob blob = content.blobs().ingest(tagContent, DockerFacetUtils.HASH_ALGORITHMS)) {
      content.putTag("app", tag, blob, tagContent,
          new HashMap<>(ImmutableMap.of("layerId", layerId)), attributes);
    }
  }

  private Object ancestry(final String tag) {
    // get() fails the test if no app component has this tag.
    return content.findComponentByNameAndTag("app", tag).get().attributes("docker").get("layerAncestry");
  }

  private Blob blob(final String content, final String contentType) {
    // The blob is named restored and gets a content type header only when one is given, as the
    // restore facet's input.
    Map<String, String> headers = new HashMap<>();
    headers.put(BlobStore.BLOB_NAME_HEADER, "restored");
    if (contentType != null) {
      headers.put(BlobStore.CONTENT_TYPE_HEADER, contentType);
    }
    // this.content is needed because the parameter content hides the facet field.
    return this.content.stores().blobStore.create(
        new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), headers);
  }
}
