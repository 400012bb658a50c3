/*
 * Runs the health check resources end to end in one process. It stores the archive as the only
 * asset of an example component in an Orient-backed maven2 repository and logs in a user with read
 * permission there. It then wires the locator, both analyzers and both resources to a local
 * AnalysisServer and drives four numbered steps. Both requests in step 2 run before the terms are
 * accepted, so any refusal they raise is printed. Step 3 waits for the server to keep the scan and
 * prints its file lines. Step 4 prints the policy response and the attribute stored on the asset.
 * Analyzers start before any request and stop, with the server closed, at the end.
 */
package examples;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import com.telralix.insight.rm.rest.RestClientFactory;
import com.telralix.nexus.ahc.ApplicationHealthCheckResource;
import com.telralix.nexus.ahc.IQApplicationHealthCheckResource;
import com.telralix.nexus.ahc.internal.AhcParamsXO;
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

/**
 * Puts an archive into a maven repository as a component's asset, starts the stand-in AHC service and policy
 * server on loopback, and runs the health check's jobs on it as the host would: the form's predefined values,
 * the terms of service, an analysis whose scan goes to the AHC service (its listing shows each class file's type
 * hash), and a policy evaluation.
 * <p>
 * Usage: {@code AhcExample <archive (jar, war or zip)> [asset id to analyze instead of the selected one]}
 */
public class AhcExample
{
  /**
   * args[0] is required; an optional args[1] replaces the asset the predefined values select.
   */
  public static void main(final String[] args) throws Exception {
    Path archive = Paths.get(args[0]);
    ObjectMapper json = new ObjectMapper();

    // the host's part: a repository with the archive, a user who may read it, the servers, the part's classes
    RepositoryManager repositoryManager = new RepositoryManager();
    // This repositoryManager is also passed to the locator, the asset analyzer and the IQ storage
    // helper.
    Repository repository = new RepositoryBuilder("maven-releases", "maven2").orient().build(repositoryManager);
    ComponentXO componentXO = store(repository, archive);
    SecuritySystem securitySystem = new SecuritySystem();
    // The only permission granted is read on this repository; login comes before any resource
    // call.
    securitySystem.addUser(new User("admin", "admin@example.com"), "admin123",
        ContentPermissionChecker.permission(repository.getName(), "maven2", "read"));
    securitySystem.login("admin", "admin123");
    // The server's base URL is handed to both ScanSubmitter and ClmConnector below, so both
    // analyzers talk to this one server.
    AnalysisServer server = new AnalysisServer(Files.createTempDirectory("ahc-server"), 0);
    EulaService eulaService = new EulaService();
    // One ScanFactory is shared by the locator and both analyzers.
    ScanFactory scanFactory = new ScanFactory();
    // The permission checker's variable resolvers and the component finders are both looked up
    // under the key "default".
    OrientApplicationLocator locator = new OrientApplicationLocator(repositoryManager, new AssetEntityAdapter(),
        scanFactory, new OrientPermissionChecker(new ContentPermissionChecker(),
        new VariableResolverAdapterManager(ImmutableMap.of("default", new AssetVariableResolver()))),
        ImmutableMap.of("default", new DefaultComponentFinder()), json);
    // the settings nexus.ahc.url and the connector's server URL: the stand-in server
    AhcApplicationAnalyzer ahcAnalyzer = new AhcApplicationAnalyzer(scanFactory,
        new ScanSubmitter(server.getBaseUrl(), HttpClients::createDefault, new NodeAccess()),
        new ExecutorServiceFactory());
    IqApplicationAnalyzer iqAnalyzer = new IqApplicationAnalyzer(scanFactory, new ExecutorServiceFactory(),
        new ClmConnector(server.getBaseUrl()), new RestClientFactory(),
        new OrientIqAnalyzerStorageHelperImpl(repositoryManager));
    // Both analyzers are started before either resource sends a request.
    ahcAnalyzer.start();
    iqAnalyzer.start();
    // The same EulaService instance goes to both resources.
    ApplicationHealthCheckResource resource = new ApplicationHealthCheckResource(securitySystem, eulaService,
        new OrientAssetAnalyzer(repositoryManager, locator, ahcAnalyzer), new OrientComponentHelper(locator), json);
    IQApplicationHealthCheckResource iqResource =
        new IQApplicationHealthCheckResource(repositoryManager, locator, iqAnalyzer, eulaService, 60);

    String componentModel = json.writeValueAsString(componentXO);
    // params supplies selectedAsset, emailAddress and reportLabel, all used below.
    AhcParamsXO params = resource.getPredefinedValues(componentModel);
    System.out.println("1. predefined values: " + json.writeValueAsString(params));

    AhcRequestXO request = new AhcRequestXO();
    request.repositoryName = repository.getName();
    request.assetId = args.length > 1 ? args[1] : params.selectedAsset;
    request.emailAddress = params.emailAddress;
    request.reportPassword = "report-password";
    // Carries the same repository, asset id and report password as the AHC request, plus the fixed
    // application name "example-app" and the label from params.
    IqAhcRequestXO iqRequest = new IqAhcRequestXO(repository.getName(), request.assetId, "example-app",
        params.reportLabel, "report-password");
    // These two steps return false when refused; their result is ignored, since refusal is
    // expected here.
    run("2. analysis before accepting the terms", () -> resource.analyzeAsset(request));
    run("   policy evaluation before accepting the terms", () -> iqResource.analyzeAsset(iqRequest));
    resource.acceptTermsOfService();
    System.out.println("   terms accepted: " + resource.getPredefinedValues(componentModel).tosAccepted);

    // Waits for the server only when the analysis wasn't refused.
    if (run("3. analysis", () -> resource.analyzeAsset(request))) {
      Path kept = server.awaitScan(60);
      System.out.println("   the AHC service kept the scan at " + kept + ", listing:");
      try (InputStream in = new GZIPInputStream(Files.newInputStream(kept))) {
        for (String line : new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8).split("\n")) {
          if (line.contains("<file ")) {
            System.out.println("   " + line.trim());
          }
        }
      }
    }

    run("4. policy evaluation", () -> {
      Response response = iqResource.analyzeAsset(iqRequest);
      Object entity = response.getEntity();
      // Prints the entity as JSON only when it is an IqAhcResponseXO, otherwise through its
      // toString.
      System.out.println("   status " + response.getStatus() + ": "
          + (entity instanceof IqAhcResponseXO ? json.writeValueAsString(entity) : entity));
      // Opens a transaction straight from the supplier and begins it by hand instead of going
      // through withDb; try-with-resources closes it.
      try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
        tx.begin();
        Asset asset = tx.findAsset(new DetachedEntityId(request.assetId));
        System.out.println("   stored on the asset: " + asset.attributes().get("iqApplicationHealthCheck"));
      }
    });

    // Shutdown runs only when every step either succeeded or was refused; any other exception
    // leaves main before this.
    ahcAnalyzer.stop();
    iqAnalyzer.stop();
    server.close();
  }

  private static ComponentXO store(final Repository repository, final Path archive) throws Exception {
    String fileName = archive.getFileName().toString();
    Component component = TransactionalStoreMetadata.operation
        .withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
          StorageTx tx = UnitOfWork.currentTx();
          Component stored = tx.createComponent(tx.findBucket(repository), repository.getFormat())
              .group("example").version("1.0").name("app");
          tx.saveComponent(stored);
          Asset asset = tx.createAsset(tx.findBucket(repository), stored).name("example/app/1.0/" + fileName);
          asset.formatAttributes().set("asset_kind", "ARTIFACT");
          // The extension is the text after the last dot: "app.war" gives "war". A name without a
          // dot has lastIndexOf -1, so substring(0) yields the whole name.
          asset.formatAttributes().set("extension", fileName.substring(fileName.lastIndexOf('.') + 1));
          // The blob is read from a supplier that opens a fresh input stream on the archive.
          tx.setBlob(asset, () -> Files.newInputStream(archive), Collections.emptyList(), null);
          tx.saveAsset(asset);
          return stored;
        });
    // Fills the XO by hand with the stored component's entity id and the same group, name and
    // version, so it describes what was saved.
    ComponentXO componentXO = new ComponentXO();
    componentXO.setId(EntityHelper.id(component).getValue());
    componentXO.setRepositoryName(repository.getName());
    componentXO.setFormat(repository.getFormat().getValue());
    componentXO.setGroup("example");
    componentXO.setName("app");
    componentXO.setVersion("1.0");
    return componentXO;
  }

  /**
   * Runs a step, printing the refusal when the code refuses it.
   */
  private static boolean run(final String step, final Step body) throws Exception {
    // Only IllegalStateException and IllegalArgumentException count as refusals and return false.
    // Any other exception leaves main. A body that completes returns true.
    System.out.println(step);
    try {
      body.run();
      return true;
    }
    catch (IllegalStateException | IllegalArgumentException e) {
      System.out.println("   refused: " + e.getMessage());
      return false;
    }
  }

  /**
   * Unlike Runnable, a Step may throw checked exceptions such as those from JSON writing and I/O.
   */
  private interface Step
  {
    void run() throws Exception;
  }
}
