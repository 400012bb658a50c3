package org.sonatype.nexus.repository.docker.internal.orient;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Optional;

import com.google.common.collect.Range;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.search.query.SearchQueryService;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.Operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The hosted facet's jobs on orient storage, each called as the host calls it: inside a unit of work.
 */
public class DockerHostedFacetImplTest
{
  private static final String SCHEMA2 = "application/vnd.docker.distribution.manifest.v2+json";

  private static final String LIST = "application/vnd.docker.distribution.manifest.list.v2+json";

  private static final String SIGNED = "application/vnd.docker.distribution.manifest.v1+prettyjws";

  private static final String OCI = "application/vnd.oci.image.manifest.v1+json";

  private static final String CONFIG = "{\"architecture\":\"amd64\",\"os\":\"linux\",\"config\":{\"Cmd\":[\"sh\"]},"
      + "\"rootfs\":{\"type\":\"layers\"},\"history\":[{\"created_by\":\"ADD base\"},{\"created_by\":\"ADD app\"}]}";

  private static final String LAYER1 = "id-1";

  private static final String LAYER2 = "id-2";

  private final RepositoryManager manager = new RepositoryManager();

  private DockerHostedFacetImpl facet;

  private StorageFacet storage;

  @Before
  public void setUp() throws Exception {
    repository("hosted", "ALLOW", false);
  }

  @Test
  public void blobUploadInChunksIsCheckedAndStored() throws Exception {
    String uuid = call(() -> facet.beginBlobUpload("app"));
    assertEquals(Range.closed(0L, 3L), call(() -> facet.uploadBlobRange("app", uuid, Optional.of(Range.closed(0L, 3L)),
        payload("abcd", null))));
    assertThrows(V2Exception.RangeInvalid.class,
        () -> run(() -> facet.uploadBlobRange("app", uuid, Optional.of(Range.closed(0L, 1L)), payload("ef", null))));
    assertEquals(3L, (long) call(() -> facet.getBlobUploadProgress("app", uuid)));
    assertThrows(V2Exception.DigestInvalid.class,
        () -> run(() -> facet.completeBlobUpload("app", uuid, digest("abcd"), Optional.empty(), payload("ef", null))));

    UploadCompletion completion = call(() -> facet.completeBlobUpload("app", uuid, digest("abcdef"), Optional.empty(),
        payload("", null)));
    assertEquals(digest("abcdef").toString(), completion.getDockerContentDigest());
    assertEquals("0-5", completion.getRange());
    assertEquals("abcdef", text(call(() -> facet.getBlob(digest("abcdef")))));
    assertThrows(V2Exception.BlobUploadUnknown.class, () -> run(() -> facet.getBlobUploadProgress("app", uuid)));
  }

  @Test
  public void uploadsAreCancelledAndOldOnesPurged() throws Exception {
    String cancelled = call(() -> facet.beginBlobUpload("app"));
    run(() -> facet.deleteUpload("app", cancelled));
    assertThrows(V2Exception.BlobUploadUnknown.class, () -> run(() -> facet.deleteUpload("app", cancelled)));

    String old = call(() -> facet.beginBlobUpload("app"));
    Thread.sleep(20);
    facet.purgeUploads(Duration.ofHours(1));
    assertEquals(0L, (long) call(() -> facet.getBlobUploadProgress("app", old)));
    facet.purgeUploads(Duration.ofMillis(10));
    assertThrows(V2Exception.BlobUploadUnknown.class, () -> run(() -> facet.getBlobUploadProgress("app", old)));
  }

  @Test
  public void blobIsReadAndDeleted() throws Exception {
    DockerDigest digest = push("data");
    assertEquals("data", text(call(() -> facet.getBlob(digest))));
    run(() -> facet.deleteBlob(digest));
    assertThrows(V2Exception.BlobNotFound.class, () -> run(() -> facet.getBlob(digest)));
    assertThrows(V2Exception.BlobNotFound.class, () -> run(() -> facet.deleteBlob(digest)));
  }

  @Test
  public void manifestsOfEachTypeArePutByTagAndDigest() throws Exception {
    String image = image();
    Content byTag = call(() -> facet.putManifestByTag("app", "1", payload(image, SCHEMA2), true));
    assertEquals(digest(image).toString(), byTag.getAttributes().get("Docker-Content-Digest"));

    String list = "{\"schemaVersion\":2,\"mediaType\":\"" + LIST + "\",\"manifests\":[{\"mediaType\":\"" + SCHEMA2
        + "\",\"digest\":\"" + digest(image) + "\",\"platform\":{\"os\":\"linux\"}}]}";
    run(() -> facet.putManifestByDigest("app", digest(list), payload(list, LIST), true));
    String oci = image.replace(SCHEMA2, OCI);
    run(() -> facet.putManifestByTag("app", "oci", payload(oci, OCI), true));
    assertEquals(OCI, call(() -> facet.getManifestByTag("app", "oci", SchemaVersion.Schema2)).getContentType());

    Content schema1 = call(() -> facet.getManifestByTag("app", "1", SchemaVersion.Schema1));
    String signed = text(schema1);
    Content putSigned = call(() -> facet.putManifestByTag("app", "s1", payload(signed, SIGNED), true));
    assertEquals(schema1.getAttributes().get("Docker-Content-Digest"),
        putSigned.getAttributes().get("Docker-Content-Digest"));

    assertThrows(V2Exception.DigestInvalid.class,
        () -> run(() -> facet.putManifestByDigest("app", digest("other"), payload(list, LIST), false)));
    String missing = image.replace(digest(LAYER1).toString(), digest("never pushed").toString());
    assertThrows(V2Exception.ManifestBlobUnknown.class,
        () -> run(() -> facet.putManifestByTag("app", "2", payload(missing, SCHEMA2), true)));
    run(() -> facet.putManifestByTag("app", "2", payload(missing, SCHEMA2), false));
  }

  @Test
  public void manifestIsGotByTagDowngradedAndByDigest() throws Exception {
    String image = image();
    run(() -> facet.putManifestByTag("app", "1", payload(image, SCHEMA2), true));
    Content byTag = call(() -> facet.getManifestByTag("app", "1", SchemaVersion.Schema2));
    assertEquals(image, text(byTag));
    assertEquals(SCHEMA2, byTag.getContentType());
    assertEquals(image, text(call(() -> facet.getManifestByDigest("app", digest(image)))));

    Content schema1 = call(() -> facet.getManifestByTag("app", "1", SchemaVersion.Schema1));
    String signed = text(schema1);
    assertEquals(SIGNED, schema1.getContentType());
    assertTrue(signed, signed.indexOf(digest(LAYER2).toString()) < signed.indexOf(digest(LAYER1).toString()));
    assertEquals(new V2ManifestUtil().manifestDigest(schema1::openInputStream).toString(),
        schema1.getAttributes().get("Docker-Content-Digest"));

    String tagOnly = image.replace("{", "{ ");
    run(() -> facet.importManifestByTag("other", "t", payload(tagOnly, SCHEMA2)));
    assertEquals(tagOnly, text(call(() -> facet.getManifestByDigest("other", digest(tagOnly)))));
    assertThrows(V2Exception.ManifestUnknownByDigest.class,
        () -> run(() -> facet.getManifestByDigest("app", digest("nothing"))));
  }

  @Test
  public void deletingManifestRemovesDigestAndTags() throws Exception {
    String image = image();
    run(() -> facet.putManifestByTag("app", "1", payload(image, SCHEMA2), true));
    run(() -> facet.putManifestByTag("app", "2", payload(image, SCHEMA2), true));
    run(() -> facet.deleteManifest("app", digest(image)));
    assertThrows(V2Exception.ManifestUnknownByDigest.class,
        () -> run(() -> facet.getManifestByDigest("app", digest(image))));
    assertThrows(V2Exception.NameUnknown.class, () -> run(() -> facet.getTagList("app")));
    assertThrows(V2Exception.ManifestUnknownByDigest.class, () -> run(() -> facet.deleteManifest("app", digest(image))));
  }

  @Test
  public void tagListAndCatalog() throws Exception {
    String image = image();
    for (String tag : new String[]{"9", "10"}) {
      run(() -> facet.putManifestByTag("team/app", tag, payload(image, SCHEMA2), true));
    }
    run(() -> facet.putManifestByTag("base", "1", payload(image, SCHEMA2), true));
    assertEquals("{\"name\":\"team/app\",\"tags\":[\"10\",\"9\"]}", text(call(() -> facet.getTagList("team/app"))));
    assertEquals("{\"repositories\":[\"base\",\"team/app\"]}", text(call(() -> facet.getCatalog())));
    assertThrows(V2Exception.NameUnknown.class, () -> run(() -> facet.getTagList("none")));
  }

  @Test
  public void importsStoreAsGiven() throws Exception {
    String image = image();
    assertThrows(V2Exception.DigestInvalid.class,
        () -> run(() -> facet.importManifestByDigest("app", digest("x"), payload(image, null))));
    run(() -> facet.importManifestByDigest("app", digest(image), payload(image, null)));
    assertEquals(SCHEMA2, call(() -> facet.getManifestByDigest("app", digest(image))).getContentType());
    run(() -> facet.importManifestByTag("app", "1", payload(image, null)));
    assertEquals(image, text(call(() -> facet.getManifestByTag("app", "1", SchemaVersion.Schema2))));

    String id = layerId('a');
    run(() -> facet.importV1LayerMetadata(id, payload("{\"id\":\"" + id + "\"}", null)));
    run(() -> facet.importV1LayerContent(id, payload("layer", null)));
    run(() -> facet.importV1ImagesIndex("app", payload("[{\"id\":\"" + id + "\"}]", null)));
    run(() -> facet.importV1Tag("app", "v", payload("\"" + id + "\"", null)));
    assertEquals("layer", text(call(() -> facet.getLayerContent(id))));
    assertEquals("[{\"id\":\"" + id + "\"}]", text(call(() -> facet.getImagesIndex("app"))));
    assertTrue(text(call(() -> facet.getTags("app"))).contains("\"v\""));
  }

  @Test
  public void imagesIndexPushesMerge() throws Exception {
    run(() -> facet.putImagesIndex("app", payload("[{\"id\":\"a\"}]", null)));
    run(() -> facet.putImagesIndex("app", payload("[{\"id\":\"a\",\"checksum\":\"c\"},{\"id\":\"b\"}]", null)));
    assertEquals("[{\"id\":\"a\",\"checksum\":\"c\"},{\"id\":\"b\"}]", text(call(() -> facet.getImagesIndex("app"))));
    assertThrows(V1Exception.InvalidJson.class, () -> run(() -> facet.putImagesIndex("bad", payload("[{", null))));
    assertThrows(V1Exception.ImagesNotFound.class, () -> run(() -> facet.getImagesIndex("bad")));
  }

  @Test
  public void layersArePublishedByChecksumWithTheirAncestry() throws Exception {
    String parent = layerId('a');
    String child = layerId('b');
    String childJson = "{\"id\":\"" + child + "\",\"parent\":\"" + parent + "\"}";
    assertThrows(V1Exception.InvalidLayerMetadata.class, () -> run(() -> facet.putLayerMetadata(child,
        payload(childJson, null))));

    String checksum = pushLayer(parent, "{\"id\":\"" + parent + "\",\"os\":\"linux\"}", "tar");
    assertThrows(V1Exception.ImageNotFound.class, () -> run(() -> facet.getLayerContent(parent)));
    assertThrows(V1Exception.OldDocker.class, () -> facet.putLayerChecksum(parent, null));
    assertThrows(V1Exception.InvalidChecksum.class, () -> facet.putLayerChecksum(parent, "abc"));
    assertThrows(V1Exception.InvalidChecksum.class, () -> run(() -> facet.putLayerChecksum(parent, "sha256:0")));
    run(() -> facet.putLayerChecksum(parent, checksum));

    assertEquals("tar", text(call(() -> facet.getLayerContent(parent))));
    Content metadata = call(() -> facet.getLayerMetadata(parent));
    assertEquals(3L, metadata.getAttributes().get("X-Docker-Size"));
    assertEquals(checksum, metadata.getAttributes().get("X-Docker-Checksum-Payload"));
    String childChecksum = pushLayer(child, childJson, "tar2");
    run(() -> facet.putLayerChecksum(child, childChecksum));
    assertEquals("[\"" + child + "\",\"" + parent + "\"]", text(call(() -> facet.getLayerAncestry(child))));
    assertEquals("[\"" + parent + "\"]", text(call(() -> facet.getLayerAncestry(parent))));
    assertThrows(V1Exception.ImageAlreadyExists.class, () -> run(() -> facet.putLayerMetadata(parent,
        payload("{\"id\":\"" + parent + "\"}", null))));
  }

  @Test
  public void tagsPointAtFinishedLayers() throws Exception {
    String id = layerId('c');
    assertThrows(V1Exception.InvalidTagName.class,
        () -> facet.putTag("app", ".x", Collections.emptyMap(), payload("\"" + id + "\"", null)));
    assertThrows(V1Exception.ImagesNotFound.class,
        () -> run(() -> facet.putTag("app", "v1", Collections.emptyMap(), payload("\"" + id + "\"", null))));
    run(() -> facet.putImagesIndex("app", payload("[]", null)));
    assertThrows(V1Exception.ImageNotFound.class,
        () -> run(() -> facet.putTag("app", "v1", Collections.emptyMap(), payload("\"" + id + "\"", null))));
    String checksum = pushLayer(id, "{\"id\":\"" + id + "\"}", "tar");
    run(() -> facet.putLayerChecksum(id, checksum));

    run(() -> facet.putTag("app", "v1", Collections.singletonMap("os", "linux"), payload("\"" + id + "\"", null)));
    assertEquals("\"" + id + "\"", text(call(() -> facet.getTag("app", "v1"))));
    assertEquals("{\"v1\":\"" + id + "\"}", text(call(() -> facet.getTags("app"))));
    assertThrows(V1Exception.TagNotFound.class, () -> run(() -> facet.getTag("app", "v2")));
    assertThrows(V1Exception.RepositoryNotFound.class, () -> run(() -> facet.getTags("none")));
  }

  @Test
  public void allowOnceRefusesRewritesButLatestAndDigests() throws Exception {
    for (boolean latestPolicy : new boolean[]{false, true}) {
      repository("once-" + latestPolicy, "ALLOW_ONCE", latestPolicy);
      String image = image();
      for (String tag : new String[]{"1", "latest"}) {
        run(() -> facet.putManifestByTag("app", tag, payload(image, SCHEMA2), true));
      }
      run(() -> facet.putManifestByDigest("app", digest(image), payload(image, SCHEMA2), true));
      assertRefused(() -> run(() -> facet.putManifestByTag("app", "1", payload(image, SCHEMA2), true)));
      if (latestPolicy) {
        run(() -> facet.putManifestByTag("app", "latest", payload(image, SCHEMA2), true));
      }
      else {
        assertRefused(() -> run(() -> facet.putManifestByTag("app", "latest", payload(image, SCHEMA2), true)));
      }
    }
  }

  private static void assertRefused(final ThrowingRunnable write) {
    assertTrue(assertThrows(IllegalStateException.class, write).getMessage().contains("(ALLOW_ONCE)"));
  }

  private void repository(final String name, final String writePolicy, final boolean latestPolicy) throws Exception {
    facet = new DockerHostedFacetImpl(new V2ManifestUtil(), new AssetManager(),
        new DockerAssetSearch(new SearchQueryService(manager)));
    storage = new RepositoryBuilder(name, "docker")
        .attribute("storage", "writePolicy", writePolicy)
        .attribute("storage", "latestPolicy", latestPolicy)
        .orient().facet(facet).build(manager).facet(StorageFacet.class);
  }

  private <T> T call(final Operations.Work<T, Exception> work) throws Exception {
    return TransactionalStoreMetadata.operation.withDb(storage.txSupplier()).call(work);
  }

  private void run(final Operations.VoidWork<Exception> work) throws Exception {
    TransactionalStoreMetadata.operation.withDb(storage.txSupplier()).run(work);
  }

  /**
   * Pushes the blobs of a two-layer image, returns its schema 2 manifest.
   */
  private String image() throws Exception {
    for (String blob : new String[]{CONFIG, LAYER1, LAYER2}) {
      push(blob);
    }
    return "{\"schemaVersion\":2,\"mediaType\":\"" + SCHEMA2 + "\",\"config\":" + descriptor(CONFIG)
        + ",\"layers\":[" + descriptor(LAYER1) + "," + descriptor(LAYER2) + "]}";
  }

  private static String descriptor(final String blob) {
    return "{\"mediaType\":\"application/octet-stream\",\"size\":" + blob.length() + ",\"digest\":\"" + digest(blob)
        + "\"}";
  }

  private DockerDigest push(final String blob) throws Exception {
    String uuid = call(() -> facet.beginBlobUpload("app"));
    run(() -> facet.completeBlobUpload("app", uuid, digest(blob), Optional.empty(), payload(blob, null)));
    return digest(blob);
  }

  /**
   * Puts a V1 layer's metadata and content, returns its checksum.
   */
  private String pushLayer(final String id, final String json, final String tar) throws Exception {
    run(() -> facet.putLayerMetadata(id, payload(json, null)));
    run(() -> facet.putLayerContent(id, payload(tar, null)));
    return "sha256:" + Hashing.sha256().hashString(json + "\n" + tar, StandardCharsets.UTF_8);
  }

  static String layerId(final char c) {
    return String.join("", Collections.nCopies(64, String.valueOf(c)));
  }

  private static DockerDigest digest(final String content) {
    return new DockerDigest("sha256", Hashing.sha256().hashString(content, StandardCharsets.UTF_8).toString());
  }

  private static Payload payload(final String content, final String contentType) {
    return new BytesPayload(content.getBytes(StandardCharsets.UTF_8), contentType);
  }

  private static String text(final Content content) throws Exception {
    try (InputStream in = content.openInputStream()) {
      return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }
  }
}
