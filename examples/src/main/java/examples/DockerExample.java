/*
 * Pushes a docker image into a hosted repository and reads it back, or pulls one through a proxy
 * repository, depending on the first argument. The hosted flow in main calls the hosted facet
 * directly, and each call goes through tx. tx chooses a unit of work or a plain call from the
 * static storage field, so that field must be set before the first facet call. The proxy flow
 * sends HTTP-style GET requests through the repository's view instead and never uses tx. bytes and
 * text read a returned content fully into memory.
 */
package examples;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.docker.DockerGCFacet;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.ConfigurationFacet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerProxyRoutes;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.V2ContentTypes;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerContentFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerGCFacetImpl;
import org.sonatype.nexus.repository.docker.internal.orient.DockerHostedFacetImpl;
import org.sonatype.nexus.repository.docker.internal.orient.DockerProxyFacetImpl;
import org.sonatype.nexus.repository.docker.internal.orient.OrientDockerForeignLayerSource;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport;
import org.sonatype.nexus.repository.search.query.SearchQueryService;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.transaction.Operations;
import org.sonatype.nexus.validation.ConstraintViolationFactory;

/**
 * Pushes an image to an in-memory hosted docker repository on orient storage, through the blob upload API and a
 * manifest put by tag (with verification), prints the catalog and the tag list, pulls the manifest by tag and by
 * digest and every blob back into another folder, then deletes the manifest. An image folder holds
 * {@code manifest.json} (schema 2) and its blobs as {@code blobs/sha256/<hex>}. With {@code datastore} last, the
 * repository is on datastore storage, and a garbage collection after the delete removes the unused blobs.
 * <p>
 * Usage: {@code DockerExample <image folder> <name:tag> <pull folder> [orient|datastore]}
 * <p>
 * Proxy mode pulls an image by tag, the manifest and its blobs, through a proxy repository on orient (or, with
 * {@code datastore} last, datastore) storage of the upstream registry into a folder of the same layout, then pulls it
 * again from the proxy's cache.
 * <p>
 * Usage: {@code DockerExample proxy <upstream URL> <name:tag> <pull folder> [orient|datastore]}
 */
public class DockerExample
{

  /**
   * Set once in main after the hosted repository is built, and null when that repository has no
   * StorageFacet; tx reads it on every call, so tx is usable only after that assignment.
   */
  private static StorageFacet storage;

  public static void main(final String[] args) throws Exception {
    // The word "proxy" shifts every other argument one place to the right, so the optional storage
    // word is then the fifth argument rather than the fourth.
    if ("proxy".equals(args[0])) {
      // The name:tag argument is split on every ':' and only the first two pieces are used, so a
      // value without a colon throws ArrayIndexOutOfBoundsException.
      pullThroughProxy(args[1], args[2].split(":")[0], args[2].split(":")[1], Paths.get(args[3]),
          args.length > 4 && "datastore".equals(args[4]));
      return;
    }
    Path image = Paths.get(args[0]);
    String name = args[1].split(":")[0];
    String tag = args[1].split(":")[1];
    Path pulled = Paths.get(args[2]);

    RepositoryManager repositoryManager = new RepositoryManager();
    RepositoryBuilder builder = new RepositoryBuilder("docker-hosted", "docker")
        .attribute("storage", "writePolicy", "ALLOW_ONCE");
    DockerAssetSearch search = new DockerAssetSearch(new SearchQueryService(repositoryManager));
    // Only the exact word "datastore" selects datastore storage; "orient", any other word or no
    // fourth argument gives orient.
    boolean datastore = args.length > 3 && "datastore".equals(args[3]);
    DockerHostedFacet hosted;
    if (datastore) {
      // The datastore hosted facet has the same simple name as the orient one, so it is written
      // fully qualified; unlike the orient one, it takes no AssetManager.
      hosted = new org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerHostedFacetImpl(
          new V2ManifestUtil(), search);
      // On datastore the repository also gets a content facet and the garbage collection facet
      // that is used after the delete below.
      builder.datastore(new DockerContentFacetImpl(new FormatStoreManager("docker")))
          .facet(new DockerGCFacetImpl(new V2ManifestUtil()));
    }
    else {
      hosted = new DockerHostedFacetImpl(new V2ManifestUtil(), new AssetManager(), search);
      builder.orient();
    }
    Repository repository = builder.facet(hosted).build(repositoryManager);
    storage = repository.optionalFacet(StorageFacet.class).orElse(null);
    System.out.println("repository " + repository + " on " + (datastore ? "datastore" : "orient") + " storage");

    // The base URL is set through a static holder before the first facet call rather than on the
    // repository.
    BaseUrlHolder.set("http://localhost:8081/repository/docker-hosted");
    List<Path> blobs;
    try (Stream<Path> files = Files.list(image.resolve("blobs/sha256"))) {
      // Sorting pushes the blobs in file-name order, which here is the order of their hex digests,
      // so runs are repeatable.
      blobs = files.sorted().collect(Collectors.toList());
    }
    for (Path blob : blobs) {
      byte[] bytes = Files.readAllBytes(blob);
      // Each blob goes up in two chunks. For a 7-byte blob half is 3, so bytes 0 to 2 are sent
      // with the closed range [0, 2] and the remaining 4 bytes ride on the completion call.
      int half = bytes.length / 2;
      // Each tx call is its own unit of work, so the only link between begin, chunk upload and
      // completion is the upload id returned here.
      String uuid = tx(() -> hosted.beginBlobUpload(name));
      Range<Long> range = tx(() -> hosted.uploadBlobRange(name, uuid, Optional.of(Range.closed(0L, half - 1L)),
          new BytesPayload(Arrays.copyOf(bytes, half), null)));
      // The digest given for completion is computed over the whole file, not over the last chunk.
      UploadCompletion done = tx(() -> hosted.completeBlobUpload(name, uuid, sha256(bytes), Optional.empty(),
          new BytesPayload(Arrays.copyOfRange(bytes, half, bytes.length), null)));
      System.out.printf("pushed blob %s: chunk %s, completed %s at %s%n", done.getDockerContentDigest(), range,
          done.getRange(), done.getLocation());
    }
    byte[] manifest = Files.readAllBytes(image.resolve("manifest.json"));
    Content put;
    try {
      // The payload is declared with the schema 2 manifest media type. A V2Exception from the
      // facet ends the run with exit status 1.
      put = tx(() -> hosted.putManifestByTag(name, tag, new BytesPayload(manifest, V2ContentTypes.V2_MANIFEST_SCHEMA_2), true));
    }
    catch (V2Exception e) {
      System.out.printf("manifest refused: %d %s %s%n", e.getHttpCode(), e.getCode(), e.getMessage());
      System.exit(1);
      // The return after System.exit is needed only so the compiler sees put as definitely
      // assigned below.
      return;
    }
    // The digest is read from the response attribute rather than computed locally, so the pull by
    // digest and the delete use the value the repository recorded.
    DockerDigest digest = DockerDigest.parse((String) put.getAttributes().get("Docker-Content-Digest"));
    System.out.printf("pushed manifest %s:%s %s%n", name, tag, digest);
    System.out.println("catalog: " + text(tx(hosted::getCatalog)));
    System.out.println("tag list: " + text(tx(() -> hosted.getTagList(name))));

    Files.createDirectories(pulled.resolve("blobs/sha256"));
    Content byTag = tx(() -> hosted.getManifestByTag(name, tag, SchemaVersion.Schema2));
    Files.write(pulled.resolve("manifest.json"), bytes(byTag));
    Content byDigest = tx(() -> hosted.getManifestByDigest(name, digest));
    System.out.printf("pulled manifest by tag (%s) and by digest (%d bytes)%n", byTag.getContentType(),
        bytes(byDigest).length);
    // Descriptors are read from the local manifest file. The layers array is copied into a list
    // and the config descriptor is appended, so every blob the manifest names is pulled back. A
    // manifest without layers yields only the config.
    JsonNode root = new ObjectMapper().readTree(manifest);
    List<JsonNode> descriptors = Lists.newArrayList(root.path("layers"));
    descriptors.add(root.path("config"));
    for (JsonNode descriptor : descriptors) {
      DockerDigest blob = DockerDigest.parse(descriptor.path("digest").asText());
      // Each file is named by the digest's hash part, so the pull folder gets the same
      // blobs/sha256 layout as the image folder.
      Files.write(pulled.resolve("blobs/sha256/" + blob.getHash()), bytes(tx(() -> hosted.getBlob(blob))));
      System.out.println("pulled blob " + blob);
    }

    // The lambda returns null because tx takes work that yields a value.
    tx(() -> {
      hosted.deleteManifest(name, digest);
      return null;
    });
    try {
      // After the delete, this call is expected to throw. Its error code is printed; if it does
      // not throw, nothing is printed.
      tx(() -> hosted.getTagList(name));
    }
    catch (V2Exception e) {
      System.out.println("deleted manifest " + digest + ", tag list now: " + e.getCode());
    }
    if (datastore) {
      // This call and the getBlob checks below run without tx, which is the same direct path tx
      // takes when storage is null.
      repository.facet(DockerGCFacet.class).deleteUnusedManifestsAndImages(0);
      for (JsonNode descriptor : descriptors) {
        DockerDigest blob = DockerDigest.parse(descriptor.path("digest").asText());
        try {
          // A blob is reported as removed only when getBlob throws V2Exception; a blob that is
          // still there prints nothing.
          hosted.getBlob(blob);
        }
        catch (V2Exception e) {
          System.out.println("garbage collection removed blob " + blob);
        }
      }
    }
  }

  private static void pullThroughProxy(final String upstream,
                                       final String name,
                                       final String tag,
                                       final Path pulled,
                                       final boolean datastore) throws Exception
  {
    // The upstream is registered as the remote URL, with the REGISTRY index type under the docker
    // proxy attributes.
    RepositoryBuilder builder = new RepositoryBuilder("docker-proxy", "docker")
        .attribute("proxy", "remoteUrl", upstream).attribute("dockerProxy", "indexType", "REGISTRY");
    ProxyFacetSupport proxy;
    if (datastore) {
      // The datastore proxy facet takes no foreign layer source, unlike the orient one, and its
      // repository gets no garbage collection facet.
      proxy = new org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerProxyFacetImpl(
          new V2ManifestUtil(), new ConstraintViolationFactory(), true);
      builder.datastore(new DockerContentFacetImpl(new FormatStoreManager("docker")));
    }
    else {
      proxy = new DockerProxyFacetImpl(new V2ManifestUtil(), new OrientDockerForeignLayerSource(),
          new ConstraintViolationFactory(), true);
      builder.orient();
    }
    // Requests go through the view, so routing and the proxy facet's fetch and cache handling are
    // exercised, not just the facet methods.
    ViewFacet view = new ViewFacet(new DockerProxyRoutes());
    Repository repository = builder.facet(new ConfigurationFacet()).facet(new HttpClientFacet()).facet(proxy)
        .facet(view).build(new RepositoryManager());
    System.out.println("repository " + repository + " on " + (datastore ? "datastore" : "orient") + " storage");
    Files.createDirectories(pulled.resolve("blobs/sha256"));
    // The same body runs twice and differs only in the printed label; the second pass overwrites
    // the files of the first.
    for (String pull : new String[]{"pulled", "pulled again"}) {
      Content manifest;
      try {
        // The Accept header asks for the schema 2 manifest. The response payload is cast to
        // Content.
        manifest = (Content) view.dispatch(new Request.Builder().action("GET").path("/v2/" + name + "/manifests/" + tag)
            .header("Accept", V2ContentTypes.V2_MANIFEST_SCHEMA_2).build()).getPayload();
      }
      catch (V2Exception e) {
        System.out.printf("pull refused: %d %s %s%n", e.getHttpCode(), e.getCode(), e.getMessage());
        System.exit(1);
        return;
      }
      Files.write(pulled.resolve("manifest.json"), bytes(manifest));
      // The manifest content is opened a second time here, once to write it and once to parse it,
      // so its payload must yield a fresh stream on each open.
      JsonNode root = new ObjectMapper().readTree(bytes(manifest));
      List<JsonNode> descriptors = Lists.newArrayList(root.path("layers"));
      descriptors.add(root.path("config"));
      for (JsonNode descriptor : descriptors) {
        DockerDigest blob = DockerDigest.parse(descriptor.path("digest").asText());
        // Each blob is requested by the digest's string form under the repository's blobs path.
        Files.write(pulled.resolve("blobs/sha256/" + blob.getHash()), bytes((Content) view.dispatch(
            new Request.Builder().action("GET").path("/v2/" + name + "/blobs/" + blob).build()).getPayload()));
      }
      // The last-verified time comes from the CacheInfo attribute of the manifest content, so the
      // two passes can be compared.
      System.out.printf("%s %s:%s %s with %d blobs, fetched from %s at %s%n", pull, name, tag,
          manifest.getAttributes().get("Docker-Content-Digest"), descriptors.size(), upstream,
          manifest.getAttributes().get(CacheInfo.class).getLastVerified());
    }
  }

  /**
   * Runs a facet call in a unit of work on orient storage, as the host does; datastore storage commits each write.
   */
  private static <T> T tx(final Operations.Work<T, Exception> work) throws Exception {
    // With storage null the work just runs. Otherwise it runs in a unit of work opened on the
    // storage facet's transaction supplier.
    return storage == null ? work.call() : TransactionalStoreMetadata.operation.withDb(storage.txSupplier()).call(work);
  }

  private static DockerDigest sha256(final byte[] bytes) {
    // Guava's HashCode string is lowercase hex, which gives the digest form that the blob files
    // are named by.
    return new DockerDigest("sha256", Hashing.sha256().hashBytes(bytes).toString());
  }

  /**
   * The whole content is read into memory, and the stream is closed even if reading fails.
   */
  private static byte[] bytes(final Content content) throws Exception {
    try (InputStream in = content.openInputStream()) {
      return ByteStreams.toByteArray(in);
    }
  }

  private static String text(final Content content) throws Exception {
    return new String(bytes(content), StandardCharsets.UTF_8);
  }
}
