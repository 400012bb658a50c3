/*
 * Drives the Docker proxy facet through a ViewFacet with DockerProxyRoutes, so each request takes
 * the route a client request would. proxy builds a fresh repository named proxy on each call,
 * sorting option pairs into the proxy, httpclient or dockerProxy sections, and storage picks the
 * facet and its storage. The open registry is started and seeded once per class and shared through
 * static fields; registry processes are destroyed after the class, relays after each test. Relays
 * log every request they forward, so the requests list shows which gets reached upstream and which
 * were served from the repository. Tests that need a registry are skipped when the binary is not
 * executable.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.validation.ConstraintViolationException;

import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.config.ConfigurationFacet;
import org.sonatype.nexus.repository.docker.internal.DockerProxyFacet;
import org.sonatype.nexus.repository.docker.internal.DockerProxyFacet.Config;
import org.sonatype.nexus.repository.docker.internal.DockerProxyFacet.Config.IndexType;
import org.sonatype.nexus.repository.docker.internal.DockerProxyRoutes;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import servers.TokenServer;
import servers.V1Registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The proxy facet's jobs through the host's get pipeline, as the repository's view dispatches requests, against
 * upstreams on loopback: docker-registry (open, and with token auth by the token server stand-in), the V1 registry
 * stand-in, and relays in front of the open registry that log requests and may drop response headers.
 */
public class DockerProxyFacetImplTest
{
  private static final String SCHEMA2 = "application/vnd.docker.distribution.manifest.v2+json";

  private static final String SIGNED = "application/vnd.docker.distribution.manifest.v1+prettyjws";

  /**
   * Port 1 on loopback, for tests that only build and inspect configuration and never fetch.
   */
  private static final String NOWHERE = "http://127.0.0.1:1/";

  private static final String LAYER_TYPE = "application/vnd.docker.image.rootfs.diff.tar.gzip";

  /**
   * Media type of a layer whose descriptor carries urls instead of a blob in the repository.
   */
  private static final String FOREIGN = "application/vnd.docker.image.rootfs.foreign.diff.tar.gzip";

  /**
   * Holds registry configs and logs, the storage shared by all registries, token files and V1
   * folders for the whole class.
   */
  @ClassRule
  public static final TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every registry process started in this class, destroyed once all tests have run.
   */
  private static final List<Process> registries = new ArrayList<>();

  /**
   * Base URL of the shared open registry, ending in a slash; null until open() first runs.
   */
  private static String open;

  private static final byte[] CONFIG = "{\"architecture\":\"amd64\",\"os\":\"linux\",\"history\":[{}]}".getBytes();

  private static final byte[] LAYER = "layer one".getBytes();

  /**
   * The manifest pushed as team/app:1, set by open() before any test reads it.
   */
  private static String image;

  private final RepositoryManager manager = new RepositoryManager();

  /**
   * Where the orient facet records foreign layer urls; foreignLayerUrls reads it back.
   */
  private final OrientDockerForeignLayerSource foreignLayers = new OrientDockerForeignLayerSource();

  /**
   * Synchronized because relay handlers add to it on server threads while the test thread reads
   * it.
   */
  private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

  private final List<HttpServer> relays = new ArrayList<>();

  protected ProxyFacetSupport facet;

  private ViewFacet view;

  @After
  public void stopRelays() {
    // Stopped with no delay so the next test's relays get fresh ports.
    relays.forEach(relay -> relay.stop(0));
  }

  @AfterClass
  public static void stopRegistries() {
    registries.forEach(Process::destroy);
    // Reset so a later open() starts a new registry rather than returning the URL of a destroyed
    // process.
    open = null;
  }

  @Test
  public void configIsValidatedAndWhitelistUrlsFolded() throws Exception {
    ConstraintViolationException bean = assertThrows(ConstraintViolationException.class,
        () -> proxy(NOWHERE, "indexType", null, "indexUrl", "ftp://index"));
    // The missing index type and the ftp index URL together are expected to give two violations.
    assertEquals(2, bean.getConstraintViolations().size());
    // Both patterns are invalid regexes, one in a whitelistUrl key and one in the list, giving two
    // violations.
    ConstraintViolationException regexes = assertThrows(ConstraintViolationException.class, () -> proxy(
        NOWHERE, "whitelistUrl1", "[", "foreignLayerUrlWhitelist", list("(")));
    assertEquals(2, regexes.getConstraintViolations().size());

    proxy(NOWHERE, "indexType", "CUSTOM", "indexUrl", "http://127.0.0.1:1/index",
        "whitelistUrl1", "a.*", "whitelistUrl2", "b.*", "foreignLayerUrlWhitelist", list("a.*"));
    // whitelistUrl1 and whitelistUrl2 are folded into the list after its own entry and dropped as
    // keys, so the stored section has exactly three keys.
    assertEquals(ImmutableMap.of("indexType", "CUSTOM", "indexUrl", "http://127.0.0.1:1/index",
        "foreignLayerUrlWhitelist", list("a.*", "b.*")), section().backing());
    // The index URI gains a trailing slash.
    assertEquals(URI.create("http://127.0.0.1:1/index/"), ((DockerProxyFacet) facet).getIndexUri(config()));
  }

  @Test
  public void indexUriAndLibraryNamespaceFollowIndexType() throws Exception {
    proxy(NOWHERE, "indexType", "HUB");
    assertTrue(libraryNamespace());
    Config config = new Config();
    for (IndexType type : IndexType.values()) {
      config.indexType = type;
      config.indexUrl = URI.create("http://127.0.0.1:2/");
      // The expected URI is picked by ordinal from remote URL, hub index, custom URL, so REGISTRY,
      // HUB and CUSTOM must keep that enum order.
      assertEquals(type.ordinal(), Arrays.asList(facet.getRemoteUrl(), URI.create("https://index.docker.io/"),
          config.indexUrl).indexOf(((DockerProxyFacet) facet).getIndexUri(config)));
    }
    // proxy defaults indexType to REGISTRY, which does not add the library namespace.
    proxy(NOWHERE);
    assertFalse(libraryNamespace());
  }

  @Test
  public void v2GetsAreProxiedStoredAndCached() throws Exception {
    proxy(relay());
    String digest = digest(image.getBytes());
    assertEquals(image, text(get("/v2/team/app/manifests/1", SCHEMA2)));
    assertEquals(image, text(get("/v2/team/app/manifests/" + digest, SCHEMA2)));
    // Get by digest after get by tag reaches upstream nowhere, and repeat gets are served from
    // storage, so only four requests are logged.
    assertEquals("layer one", text(get("/v2/team/app/blobs/" + digest(LAYER))));
    assertEquals("{\"name\":\"team/app\",\"tags\":[\"1\"]}", text(get("/v2/team/app/tags/list")).trim());
    assertTrue(text(get("/v2/_catalog")).contains("\"team/app\""));
    get("/v2/team/app/manifests/1", SCHEMA2);
    get("/v2/team/app/blobs/" + digest(LAYER));
    assertEquals(Arrays.asList("GET /v2/team/app/manifests/1", "GET /v2/team/app/blobs/" + digest(LAYER),
        "GET /v2/team/app/tags/list", "GET /v2/_catalog"), requests);
    assertThrows(V2Exception.ManifestUnknownByTag.class, () -> get("/v2/team/app/manifests/2", SCHEMA2));
    // An unknown tag surfaces as an exception, while an unrouted path yields a plain 404 response.
    assertEquals(404, get("/v2/team/app/other").getStatus().getCode());
  }

  @Test
  public void blobOfOtherBytesThanItsDigestIsRefused() throws Exception {
    // Answers every request with the five bytes wrong, so no blob digest can match.
    HttpServer wrong = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    wrong.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 5);
      exchange.getResponseBody().write("wrong".getBytes());
      exchange.close();
    });
    wrong.start();
    relays.add(wrong);
    proxy("http://127.0.0.1:" + wrong.getAddress().getPort() + "/");
    assertThrows(V2Exception.DigestInvalidByMismatch.class, () -> get("/v2/team/app/blobs/" + digest(LAYER)));
  }

  @Test
  public void staleManifestIsRevalidated() throws Exception {
    // A max age of 0 makes the stored manifest stale at once, so the second get revalidates with
    // HEAD instead of a full GET.
    proxy(relay(), "metadataMaxAge", 0);
    get("/v2/team/app/manifests/1", SCHEMA2);
    assertEquals(image, text(get("/v2/team/app/manifests/1", SCHEMA2)));
    assertEquals(Arrays.asList("GET /v2/team/app/manifests/1", "HEAD /v2/team/app/manifests/1"), requests);
  }

  @Test
  public void tagDigestIsSettledByEtagOrFetchByDigest() throws Exception {
    // The first repository's relay drops the digest header; the second drops the Etag too.
    proxy(relay("Docker-Content-Digest"));
    String digest = digest(image.getBytes());
    get("/v2/team/app/manifests/1", SCHEMA2);
    proxy(relay("Docker-Content-Digest", "Etag"));
    get("/v2/team/app/manifests/1", SCHEMA2);
    assertEquals(image, text(get("/v2/team/app/manifests/" + digest, SCHEMA2)));
    // The third logged request shows the get by digest went upstream on the rebuilt repository.
    assertEquals(Arrays.asList("GET /v2/team/app/manifests/1", "GET /v2/team/app/manifests/1",
        "GET /v2/team/app/manifests/" + digest), requests);
  }

  @Test
  public void bearerTokensWithPreemptiveBasicAuth() throws Exception {
    // Ensures team/app:1 is pushed; the secured registry serves it from the shared storage.
    open();
    TokenServer tokens = new TokenServer(tmp.newFolder().toPath(), "tokens", "user:secret");
    String secured = registry("auth:\n  token:\n    realm: " + tokens.getRealm() + "\n    service: registry\n"
        + "    issuer: tokens\n    rootcertbundle: " + tokens.getCertificate() + "\n");
    proxy(secured);
    // Without credentials the upstream 401 surfaces as a V2Exception carrying that code.
    assertEquals(401, assertThrows(V2Exception.class, () -> get("/v2/team/app/manifests/1", SCHEMA2)).getHttpCode());
    // username and password end in name and word, so proxy puts them in the httpclient section.
    proxy(secured, "username", "user", "password", "secret");
    assertEquals(image, text(get("/v2/team/app/manifests/1", SCHEMA2)));
    tokens.close();
  }

  @Test
  public void whitelistedForeignLayerUrlsAreRecordedAndFetched() throws Exception {
    byte[] foreign = "foreign layer".getBytes();
    // The foreign bytes are pushed to another name, so the registry can serve them only through
    // the descriptor's URL.
    push("other", null, foreign);
    String url = open + "v2/other/blobs/" + digest(foreign);
    // The second URL does not match the whitelist below, so only the first is recorded.
    String manifest = manifest(descriptor(LAYER_TYPE, LAYER), descriptor(FOREIGN, foreign, url,
        "https://example.invalid/layer"));
    push("win", manifest, CONFIG, LAYER);
    // Dots in the registry URL are escaped so the pattern matches that address literally.
    proxy(open, "cacheForeignLayers", true,
        "foreignLayerUrlWhitelist", list(open.replace(".", "\\.") + ".*"));
    get("/v2/win/manifests/1", SCHEMA2);
    assertEquals(list(url), foreignLayerUrls(digest(foreign)));
    assertEquals("foreign layer", text(get("/v2/win/blobs/" + digest(foreign))));
  }

  @Test
  public void schema1ClientGetsDowngradeAfterConfigIsFetchedThroughView() throws Exception {
    proxy(relay());
    Response schema1 = get("/v2/team/app/manifests/1", SIGNED);
    assertEquals(SIGNED, schema1.getPayload().getContentType());
    // Asking for the signed type makes the facet downgrade; it fetched the config blob through the
    // view to build it, as the second logged request shows.
    assertTrue(text(schema1).contains("\"blobSum\" : \"" + digest(LAYER)));
    assertEquals(Arrays.asList("GET /v2/team/app/manifests/1", "GET /v2/team/app/blobs/" + digest(CONFIG)), requests);
  }

  @Test
  public void v1GetsThroughTheIndexToken() throws Exception {
    String parent = DockerHostedFacetImplTest.layerId('a');
    String child = DockerHostedFacetImplTest.layerId('b');
    Path folder = tmp.newFolder().toPath();
    // Lays out the V1 registry's files: index, tag and both layers' metadata, with content only
    // for the child.
    write(folder, "repositories/app/images", "[{\"id\":\"" + child + "\"},{\"id\":\"" + parent + "\"}]");
    write(folder, "repositories/app/tags/latest", child);
    write(folder, "images/" + parent + "/json", "{\"id\":\"" + parent + "\"}");
    write(folder, "images/" + child + "/json", "{\"id\":\"" + child + "\",\"parent\":\"" + parent + "\"}");
    write(folder, "images/" + child + "/layer", "tar");
    try (V1Registry v1 = new V1Registry(folder)) {
      proxy(v1.getBaseUrl());
      assertTrue(text(get("/v1/repositories/app/images")).contains(parent));
      assertEquals("{\"latest\":\"" + child + "\"}", text(get("/v1/repositories/app/tags")));
      assertEquals("\"" + child + "\"", text(get("/v1/repositories/app/tags/latest")));
      assertTrue(text(get("/v1/images/" + child + "/json")).contains(parent));
      assertEquals("[\"" + child + "\",\"" + parent + "\"]", text(get("/v1/images/" + child + "/ancestry")));
      assertEquals("tar", text(get("/v1/images/" + child + "/layer")));
      // The search query ap matches the name app.
      assertTrue(text(get("/v1/search?q=ap")).contains("\"name\":\"app\""));
      // Moving the tag upstream after the first fetch does not change the answer, which now comes
      // from the repository.
      write(folder, "repositories/app/tags/latest", parent);
      assertEquals("\"" + child + "\"", text(get("/v1/repositories/app/tags/latest")));
    }
  }

  private void proxy(final String remoteUrl, final Object... dockerProxy) throws Exception {
    // A new view per repository so requests go to the repository built last.
    view = new ViewFacet(new DockerProxyRoutes());
    RepositoryBuilder builder = new RepositoryBuilder("proxy", "docker").attribute("proxy", "remoteUrl", remoteUrl)
        .attribute("dockerProxy", "indexType", "REGISTRY");
    // Options come as alternating key and value; an odd count makes dockerProxy[i + 1] out of
    // bounds.
    for (int i = 0; i < dockerProxy.length; i += 2) {
      String key = (String) dockerProxy[i];
      // E.g. metadataMaxAge goes to proxy, username and password to httpclient, and
      // cacheForeignLayers to dockerProxy.
      String section = key.endsWith("MaxAge") ? "proxy" : key.endsWith("name") || key.endsWith("word") ? "httpclient"
          : "dockerProxy";
      builder.attribute(section, key, dockerProxy[i + 1]);
    }
    // Facets are added in this order: configuration, http client, the proxy facet, then the view.
    storage(builder).facet(new ConfigurationFacet()).facet(new HttpClientFacet()).facet(facet).facet(view)
        .build(manager);
  }

  /**
   * Sets the proxy facet and adds the storage it runs on.
   */
  protected RepositoryBuilder storage(final RepositoryBuilder builder) {
    // A new facet per repository, recording foreign layers in the shared source.
    facet = new DockerProxyFacetImpl(new V2ManifestUtil(), foreignLayers, new ConstraintViolationFactory(), true);
    return builder.orient();
  }

  protected List<String> foreignLayerUrls(final String digest) throws Exception {
    return foreignLayers.getForeignLayerUrls(digest);
  }

  private Response get(final String path, final String... accept) throws Exception {
    // The query string is cut from the path; only q is passed on, as the text between the first
    // and second equals signs.
    Request.Builder request = new Request.Builder().action("GET").path(path.split("\\?")[0]);
    if (path.contains("?q=")) {
      request.parameter("q", path.split("=")[1]);
    }
    // Each accepted type becomes its own Accept header.
    Stream.of(accept).forEach(type -> request.header("Accept", type));
    return view.dispatch(request.build());
  }

  private NestedAttributesMap section() {
    // The dockerProxy section as stored in the built repository's configuration, after folding.
    return manager.get("proxy").getConfiguration().attributes("dockerProxy");
  }

  private Config config() throws Exception {
    // Reads the private field config declared on the facet's runtime class; it fails if that class
    // does not declare it.
    Field config = facet.getClass().getDeclaredField("config");
    config.setAccessible(true);
    return (Config) config.get(facet);
  }

  private boolean libraryNamespace() throws Exception {
    // Called by name through reflection on the facet's class.
    return (Boolean) facet.getClass().getMethod("shouldIncludeLibraryNamespace").invoke(facet);
  }

  /**
   * The open registry, started with the image {@code team/app:1} pushed on first use.
   */
  private static synchronized String open() throws Exception {
    // Assigned before push runs; push calls open() again, and the reentrant lock with the now-set
    // field returns at once.
    if (open == null) {
      open = registry("");
      image = manifest(descriptor(LAYER_TYPE, LAYER));
      push("team/app", image, CONFIG, LAYER);
    }
    return open;
  }

  /**
   * A docker-registry on a free loopback port, with the storage of every registry here and the auth section given.
   */
  private static String registry(final String auth) throws Exception {
    Path binary = Paths.get("/usr/bin/docker-registry");
    // A failed assumption skips the test instead of failing it.
    Assume.assumeTrue("docker-registry is not installed (apt-get install docker-registry); skipped",
        Files.isExecutable(binary));
    int port;
    // Binds port 0 on loopback to get a free port, then closes so the registry can bind it.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    Path config = tmp.getRoot().toPath().resolve("registry-" + port + ".yml");
    // All registries share one storage root, and manifest validation allows http and https layer
    // urls.
    Files.write(config, ("version: 0.1\nlog:\n  level: error\nstorage:\n  filesystem:\n    rootdirectory: "
        + tmp.getRoot().toPath().resolve("storage") + "\nhttp:\n  addr: 127.0.0.1:" + port
        + "\nvalidation:\n  manifests:\n    urls:\n      allow: ['^https?://']\n" + auth).getBytes());
    registries.add(new ProcessBuilder(binary.toString(), "serve", config.toString()).redirectErrorStream(true)
        .redirectOutput(tmp.getRoot().toPath().resolve("registry-" + port + ".log").toFile()).start());
    String url = "http://127.0.0.1:" + port + "/";
    // Polls /v2/ every 100 ms for up to 101 tries; any HTTP status, including a 401 from a secured
    // registry, counts as ready.
    for (int i = 0; ; i++) {
      try {
        ((HttpURLConnection) new URL(url + "v2/").openConnection()).getResponseCode();
        return url;
      }
      catch (IOException e) {
        if (i == 100) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }

  /**
   * Pushes blobs to the open registry with its V2 upload API, and the manifest under tag 1 when given.
   */
  private static void push(final String name, final String manifest, final byte[]... blobs) throws Exception {
    String base = open() + "v2/" + name;
    try (CloseableHttpClient client = HttpClients.createDefault()) {
      for (byte[] blob : blobs) {
        String location;
        // The POST starts an upload whose Location header is the URL to finish it at.
        try (CloseableHttpResponse started = client.execute(new HttpPost(base + "/blobs/uploads/"))) {
          location = started.getFirstHeader("Location").getValue();
        }
        // The digest is appended with &, which relies on the Location already carrying a query
        // string.
        HttpPut put = new HttpPut(location + "&digest=" + digest(blob));
        put.setEntity(new ByteArrayEntity(blob));
        client.execute(put).close();
      }
      if (manifest != null) {
        HttpPut put = new HttpPut(base + "/manifests/1");
        put.setEntity(new ByteArrayEntity(manifest.getBytes(), ContentType.create(SCHEMA2)));
        try (CloseableHttpResponse response = client.execute(put)) {
          // The registry answers 201 when it accepts the manifest under tag 1.
          assertEquals(201, response.getStatusLine().getStatusCode());
        }
      }
    }
  }

  /**
   * A relay in front of the open registry that logs each request and drops the response headers named.
   */
  private String relay(final String... dropped) throws Exception {
    // Starts the open registry if needed, so team/app:1 exists upstream.
    String target = open();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
      // The leading slash is cut because the target already ends with one.
      URL url = new URL(target + exchange.getRequestURI().toString().substring(1));
      HttpURLConnection upstream = (HttpURLConnection) url.openConnection();
      upstream.setRequestMethod(exchange.getRequestMethod());
      exchange.getRequestHeaders().forEach((name, values) -> values.forEach(v -> upstream.addRequestProperty(name, v)));
      int status = upstream.getResponseCode();
      upstream.getHeaderFields().forEach((name, values) -> {
        // A null name is the status line; Content-Length is left out because sendResponseHeaders
        // sets it.
        if (name != null && !name.equalsIgnoreCase("Content-Length")
            && Stream.of(dropped).noneMatch(name::equalsIgnoreCase)) {
          exchange.getResponseHeaders().put(name, values);
        }
      });
      // Error statuses carry their body on the error stream, which may be null.
      InputStream body = status < 400 ? upstream.getInputStream() : upstream.getErrorStream();
      byte[] bytes = body == null ? new byte[0] : ByteStreams.toByteArray(body);
      // A length of -1 tells HttpServer the response has no body.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    relays.add(server);
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  private static String manifest(final String... layers) {
    // The config descriptor uses the container image media type and the CONFIG blob.
    return "{\"schemaVersion\":2,\"mediaType\":\"" + SCHEMA2 + "\",\"config\":"
        + descriptor("application/vnd.docker.container.image.v1+json", CONFIG) + ",\"layers\":["
        + String.join(",", layers) + "]}";
  }

  private static String descriptor(final String type, final byte[] blob, final String... urls) {
    // urls appears only when some are given, e.g. for the foreign layer.
    return "{\"mediaType\":\"" + type + "\",\"size\":" + blob.length + ",\"digest\":\"" + digest(blob) + "\""
        + (urls.length == 0 ? "" : ",\"urls\":[\"" + String.join("\",\"", urls) + "\"]") + "}";
  }

  private static String digest(final byte[] bytes) {
    // Prefixed lowercase hex sha256, the form the registry and facet use.
    return "sha256:" + Hashing.sha256().hashBytes(bytes);
  }

  private static List<String> list(final String... values) {
    // A mutable copy, compared with stored and returned lists.
    return new ArrayList<>(Arrays.asList(values));
  }

  private static void write(final Path folder, final String file, final String content) throws IOException {
    // Creates missing parent folders, e.g. repositories/app/tags for a tag file.
    Files.createDirectories(folder.resolve(file).getParent());
    Files.write(folder.resolve(file), content.getBytes(StandardCharsets.UTF_8));
  }

  private static String text(final Response response) throws IOException {
    // Reads the whole payload and closes the stream.
    try (InputStream in = response.getPayload().openInputStream()) {
      return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }
  }
}
