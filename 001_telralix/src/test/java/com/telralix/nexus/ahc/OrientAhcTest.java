/*
 * Drives the analysis features end to end: the form's starting values, the terms-of-service gate,
 * scans sent through the AHC analyzer, the IQ evaluation with its stored receipt, and the read
 * checks of the locator and the permission checker. setUp stores the archive, registers the users,
 * starts the analysis server on a temporary folder, and wires the locator, the analyzer and the
 * resource. Every analyzer passes through start, so tearDown can stop it before the server closes.
 * Calls act as whoever logged in last, so tests switch to the user without the grant only after
 * their checks as the reading user.
 */
package com.telralix.nexus.ahc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.ahc.internal.AhcParamsXO;
import com.telralix.nexus.ahc.internal.ApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ExecutorServiceFactory;
import com.telralix.nexus.ahc.internal.ScanFactory;
import com.telralix.nexus.ahc.internal.ScanSubmitter;
import com.telralix.nexus.ahc.internal.ahc.AhcApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ahc.AhcRequestXO;
import com.telralix.nexus.ahc.internal.iq.IqAhcRequestXO;
import com.telralix.nexus.ahc.internal.iq.IqAhcResponseXO;
import com.telralix.nexus.ahc.internal.iq.IqApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.iq.orient.OrientIqAnalyzerStorageHelperImpl;
import com.telralix.nexus.ahc.internal.orient.OrientApplicationLocator;
import com.telralix.nexus.ahc.internal.orient.OrientAssetAnalyzer;
import com.telralix.nexus.ahc.internal.orient.OrientComponentHelper;
import com.telralix.nexus.ahc.internal.orient.OrientPermissionChecker;
import com.telralix.nexus.clm.ClmConnector;
import com.telralix.nexus.plugins.healthcheck.service.EulaService;
import org.apache.http.impl.client.HttpClients;
import org.apache.shiro.authz.AuthorizationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.AssetVariableResolver;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.DefaultComponentFinder;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.user.User;
import org.sonatype.nexus.transaction.UnitOfWork;
import servers.AnalysisServer;

import static org.apache.commons.codec.digest.DigestUtils.sha1Hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The jobs on orient storage. The host's part: a maven repository with a component whose assets all hold the
 * same archive, two users of whom only alice (logged in) may read it, the stand-in server, and the part's
 * classes joined and started as the host does.
 */
public class OrientAhcTest
{
  /**
   * These are the only two assets the tests expect to be offered for analysis; the other four rows
   * of ASSETS stay out of the asset map.
   */
  private static final String JAR = "app-1.0.jar";

  private static final String ZIP = "app-1.0-dist.zip";

  /**
   * Entry names of the archive that every asset holds. Each entry's content is its own name, and
   * the scan must list each entry under the jar's path.
   */
  private static final String[] ENTRIES = {"a/App.class", "readme.txt"};

  // file name, asset kind, extension, classifier
  private static final String[][] ASSETS = {
      {JAR, "ARTIFACT", "jar", null}, {ZIP, "ARTIFACT", "zip", "dist"},
      {"app-1.0-sources.jar", "ARTIFACT", "jar", "sources"}, {"app-1.0-javadoc.jar", "ARTIFACT", "jar", "javadoc"},
      {"app-1.0.pom", "ARTIFACT", "pom", null}, {"app-1.0-bin.tar.gz", "ARTIFACT", "tar.gz", "bin"}};

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final RepositoryManager repositoryManager = new RepositoryManager();

  private final SecuritySystem securitySystem = new SecuritySystem();

  private final EulaService eulaService = new EulaService();

  private final ComponentXO componentXO = new ComponentXO();

  /**
   * Maps each file name in ASSETS to the entity id that the store gave that asset; store fills it.
   */
  private final Map<String, String> ids = new HashMap<>();

  /**
   * Holds every analyzer started through start, so tearDown also stops the ones that iqResource
   * makes on each call.
   */
  private final List<ApplicationAnalyzer<?, ?>> analyzers = new ArrayList<>();

  /**
   * Built once and shared with the locator, so the test and the locator check reads against the
   * same grants.
   */
  private final OrientPermissionChecker permissionChecker = new OrientPermissionChecker(
      new ContentPermissionChecker(),
      new VariableResolverAdapterManager(ImmutableMap.of("default", new AssetVariableResolver())));

  private Repository repository;

  private AnalysisServer server;

  private OrientApplicationLocator locator;

  private ApplicationHealthCheckResource resource;

  @Before
  public void setUp() throws Exception {
    // An orient-backed maven2 repository whose name and format match the read grant given below.
    repository = new RepositoryBuilder("maven-releases", "maven2").orient().build(repositoryManager);
    store();
    // Only this user gets read on the repository; the second user gets no grant.
    securitySystem.addUser(new User("alice", "alice@example.com"), "secret",
        ContentPermissionChecker.permission("maven-releases", "maven2", "read"));
    securitySystem.addUser(new User("bob", "bob@example.com"), "secret");
    // Calls act as the user who logged in last; tests log in the second user to see refusals.
    securitySystem.login("alice", "secret");
    // The server keeps what it receives under the temporary folder, where the tests read it back,
    // and its base URL is fed to the submitter and to the IQ resources.
    server = new AnalysisServer(temp.getRoot().toPath(), 0);
    locator = new OrientApplicationLocator(repositoryManager, new AssetEntityAdapter(), new ScanFactory(),
        permissionChecker, ImmutableMap.of("default", new DefaultComponentFinder()), new ObjectMapper());
    // Started through start so that tearDown stops it; the resource submits through this analyzer
    // to the server's URL.
    AhcApplicationAnalyzer analyzer = start(new AhcApplicationAnalyzer(new ScanFactory(),
        new ScanSubmitter(server.getBaseUrl(), HttpClients::createDefault, new NodeAccess()),
        new ExecutorServiceFactory()));
    resource = new ApplicationHealthCheckResource(securitySystem, eulaService,
        new OrientAssetAnalyzer(repositoryManager, locator, analyzer), new OrientComponentHelper(locator),
        new ObjectMapper());
  }

  @After
  public void tearDown() throws Exception {
    // Stops every analyzer, including those that iqResource started, before the server closes.
    for (ApplicationAnalyzer<?, ?> analyzer : analyzers) {
      analyzer.stop();
    }
    server.close();
  }

  @Test
  public void predefinedValuesOfAComponent() throws Exception {
    // The resource takes the component as JSON, so the XO that store filled is serialized first.
    AhcParamsXO params = resource.getPredefinedValues(new ObjectMapper().writeValueAsString(componentXO));

    // False because nothing in this test has accepted the terms.
    assertFalse(params.tosAccepted);
    assertEquals("alice@example.com", params.emailAddress);
    // Of the six assets only the plain jar and the dist zip are offered; sources, javadoc, pom and
    // tar.gz are left out.
    assertEquals(ImmutableMap.of(ids.get(JAR), JAR, ids.get(ZIP), ZIP), params.assetMap);
    // Whichever asset is selected, its report label is its file name.
    assertEquals(params.assetMap.get(params.selectedAsset), params.reportLabel);
  }

  @Test
  public void analysesAreRefusedUntilTheTermsAreAccepted() throws Exception {
    // The AHC resource and the IQ resource both refuse with this message before the terms are
    // accepted.
    String refused = "The terms of service must be accepted before utilizing Application Health Check functionality";
    assertEquals(refused, assertThrows(IllegalStateException.class, () -> resource.analyzeAsset(request()))
        .getMessage());
    // The IQ resource shares eulaService, so the same gate applies to it.
    assertEquals(refused, assertThrows(IllegalStateException.class,
        () -> iqResource(server.getBaseUrl(), 60).analyzeAsset(iqRequest())).getMessage());

    // Accepting through the resource records the acceptance in the shared eulaService, which later
    // calls check.
    resource.acceptTermsOfService();
    assertTrue(eulaService.isEulaAccepted());
  }

  @Test
  public void analysisSendsTheArchivesScanToTheService() throws Exception {
    resource.acceptTermsOfService();
    // The analysis runs on the analyzer's executor, so the scan is awaited instead of read at
    // once.
    resource.analyzeAsset(request());

    Path kept = server.awaitScan(30);
    assertNotNull(kept);
    // Scans are kept in a folder named after the recipient's email address.
    assertEquals("alice@example.com", kept.getParent().getFileName().toString());
    String scan;
    // The kept scan is gzip-compressed text.
    try (InputStream in = new GZIPInputStream(Files.newInputStream(kept))) {
      scan = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }
    for (String entry : ENTRIES) {
      // An entry inside an archive appears in quotes as the archive name, then "!/", then the
      // entry path, for example app-1.0.jar!/a/App.class.
      assertTrue(entry, scan.contains("\"" + JAR + "!/" + entry + "\""));
    }
  }

  @Test
  public void evaluationAnswersWithTheReceiptAndStoresItOnTheAsset() throws Exception {
    // The terms are accepted directly on the service, without going through the resource.
    eulaService.acceptEula();
    // Unlike the AHC path, the IQ resource answers with the receipt in the response itself.
    Response response = iqResource(server.getBaseUrl(), 60).analyzeAsset(iqRequest());

    assertEquals(200, response.getStatus());
    IqAhcResponseXO receipt = (IqAhcResponseXO) response.getEntity();
    // The server keeps the scan under iq/, then the third value of iqRequest, then the scan id
    // with .xml.gz.
    Path kept = temp.getRoot().toPath().resolve("iq/app/" + receipt.getScanId() + ".xml.gz");
    // The scan id is the SHA-1 of the kept file's bytes.
    assertEquals(sha1Hex(Files.readAllBytes(kept)), receipt.getScanId());
    assertEquals(server.getBaseUrl() + "report/app/" + receipt.getScanId(), receipt.getReportUrl());
    // The receipt is also saved in the jar asset's attributes, under iqApplicationHealthCheck.
    NestedAttributesMap stored = asset(JAR).attributes().child("iqApplicationHealthCheck");
    assertEquals(receipt.getScanId(), stored.get("scanId"));
    assertEquals(receipt.getReportUrl(), stored.get("reportUrl"));
  }

  @Test
  public void refusedOrSilentPolicyServerGives500() throws Exception {
    eulaService.acceptEula();
    // Binding port 0 takes a free port, and closing the socket leaves that port with no listener,
    // so the connection is refused.
    int closedPort;
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = closed.getLocalPort();
    }
    // A refused connection gives status 500 and not an exception.
    assertEquals(500, iqResource("http://127.0.0.1:" + closedPort + "/", 60).analyzeAsset(iqRequest()).getStatus());

    // takes the connection but never answers
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The socket's backlog takes the connection, but nothing reads or answers, so the
      // waitSeconds of 1 runs out and the status is again 500.
      assertEquals(500, iqResource("http://127.0.0.1:" + silent.getLocalPort() + "/", 1).analyzeAsset(iqRequest())
          .getStatus());
    }
    // Neither failure stores a receipt on the asset.
    assertNull(asset(JAR).attributes().get("iqApplicationHealthCheck"));
  }

  @Test
  public void locatorFindsApplicationsAndReadableAssets() throws Exception {
    assertTrue(locator.containsApplication(new ObjectMapper().writeValueAsString(componentXO)));
    // Malformed JSON yields false and not an exception.
    assertFalse(locator.containsApplication("{not json"));
    // locateAsset finds the asset by entity id and returns it with its full path as its name.
    assertEquals("org/example/app/1.0/" + JAR, locator.locateAsset(repository, ids.get(JAR)).name());
    assertNull(locator.locateAsset(repository, "no-such-asset"));

    securitySystem.login("bob", "secret");
    // The second user lacks the read grant, so locating the same asset throws
    // AuthorizationException, while an unknown id gave null above.
    assertThrows(AuthorizationException.class, () -> locator.locateAsset(repository, ids.get(JAR)));
  }

  @Test
  public void readPermissionFollowsTheGrants() {
    assertTrue(permissionChecker.isAccessPermitted(repository, asset(JAR)));

    securitySystem.login("bob", "secret");
    assertFalse(permissionChecker.isAccessPermitted(repository, asset(JAR)));
    // Unreadable assets are left out of the map, so a user who may read none of them gets an empty
    // map.
    assertTrue(new OrientComponentHelper(locator).getAssetIdToFilename(componentXO).isEmpty());
  }

  /**
   * Builds a new IQ analyzer and resource on every call, for any policy server URL, and registers
   * the analyzer for tearDown.
   */
  private IQApplicationHealthCheckResource iqResource(final String policyServerUrl, final int waitSeconds)
      throws Exception
  {
    IqApplicationAnalyzer analyzer = start(new IqApplicationAnalyzer(new ScanFactory(), new ExecutorServiceFactory(),
        new ClmConnector(policyServerUrl), new RestClientFactory(),
        new OrientIqAnalyzerStorageHelperImpl(repositoryManager)));
    return new IQApplicationHealthCheckResource(repositoryManager, locator, analyzer, eulaService, waitSeconds);
  }

  private <T extends ApplicationAnalyzer<?, ?>> T start(final T analyzer) throws Exception {
    // An analyzer is registered only after a successful start, so tearDown never stops one that
    // failed to start.
    analyzer.start();
    analyzers.add(analyzer);
    return analyzer;
  }

  /**
   * A request for the stored jar, with no report label or proprietary packages set.
   */
  private AhcRequestXO request() {
    AhcRequestXO request = new AhcRequestXO();
    request.repositoryName = "maven-releases";
    request.assetId = ids.get(JAR);
    request.emailAddress = "alice@example.com";
    request.reportPassword = "pw";
    return request;
  }

  private IqAhcRequestXO iqRequest() {
    // The third value, app, reappears in the kept scan's path and in the report URL.
    return new IqAhcRequestXO("maven-releases", ids.get(JAR), "app", "label", "pw");
  }

  private Asset asset(final String fileName) {
    // Each lookup opens and begins its own transaction, which closes on return.
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      tx.begin();
      // Asset ids are held in ids as strings and are wrapped back into an entity id here.
      return tx.findAsset(new DetachedEntityId(ids.get(fileName)));
    }
  }

  private void store() throws Exception {
    ByteArrayOutputStream archive = new ByteArrayOutputStream();
    // One small zip whose entries hold their own names as bytes; every asset gets these same
    // bytes.
    try (ZipOutputStream zip = new ZipOutputStream(archive)) {
      for (String entry : ENTRIES) {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(entry.getBytes(StandardCharsets.UTF_8));
      }
    }
    // The block runs inside the transaction that the operation opens on the repository's supplier,
    // and UnitOfWork.currentTx returns that transaction.
    Component component = TransactionalStoreMetadata.operation
        .withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
          StorageTx tx = UnitOfWork.currentTx();
          // The component is saved before its assets, which are created against it.
          Component stored = tx.createComponent(tx.findBucket(repository), repository.getFormat())
              .group("org.example").version("1.0").name("app");
          tx.saveComponent(stored);
          for (String[] a : ASSETS) {
            // Asset names follow the maven layout: group path, artifact name, version, then file
            // name.
            Asset asset = tx.createAsset(tx.findBucket(repository), stored).name("org/example/app/1.0/" + a[0]);
            // Kind, extension and classifier go into the format attributes; classifier is null for
            // the plain jar and the pom.
            NestedAttributesMap maven = asset.formatAttributes();
            maven.set("asset_kind", a[1]);
            maven.set("extension", a[2]);
            maven.set("classifier", a[3]);
            // Each call of the supplier gives a fresh stream over the same archive bytes.
            tx.setBlob(asset, () -> new ByteArrayInputStream(archive.toByteArray()), Collections.emptyList(), null);
            tx.saveAsset(asset);
            // Ids are recorded by file name, so tests can address each asset.
            ids.put(a[0], EntityHelper.id(asset).getValue());
          }
          return stored;
        });
    // The XO gets the stored component's id, repository and format, which are the values the tests
    // send as JSON.
    componentXO.setId(EntityHelper.id(component).getValue());
    componentXO.setRepositoryName("maven-releases");
    componentXO.setFormat("maven2");
  }
}
