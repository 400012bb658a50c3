/*
 * Exercises the datastore application locator against a real-shaped maven2 repository,
 * "maven-releases", holding one component, org.example:app:1.0, with six assets. setUp builds the
 * repository into the same repositoryManager the locator is given, adds alice with read permission
 * and bob with none, and logs alice in. Each test first queries as alice, then logs bob in through
 * the shared securitySystem to see what the locator does for a user without read access. Because
 * the login is switched mid-test, checks that must run as alice come before the switch.
 */
package com.telralix.nexus.ahc.internal.datastore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.ahc.internal.ScanFactory;
import org.apache.shiro.authz.AuthorizationException;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.search.DefaultComponentFinder;
import org.sonatype.nexus.repository.content.store.FormatStoreManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapterManager;
import org.sonatype.nexus.repository.storage.AssetVariableResolver;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.user.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The datastore locator's jobs over a maven repository on datastore storage, for a user who may read it and one
 * who may not.
 */
public class DatastoreApplicationLocatorTest
{
  /**
   * The maven layout directory of org.example:app:1.0; every asset path is this prefix plus a file
   * name from ASSETS.
   */
  private static final String DIR = "/org/example/app/1.0/";

  // file name, asset kind, extension, classifier
  private static final String[][] ASSETS = {
      {"app-1.0.jar", "ARTIFACT", "jar", null}, {"app-1.0-dist.zip", "ARTIFACT", "zip", "dist"},
      {"app-1.0-sources.jar", "ARTIFACT", "jar", "sources"}, {"app-1.0-javadoc.jar", "ARTIFACT", "jar", "javadoc"},
      {"app-1.0.pom", "ARTIFACT", "pom", null}, {"app-1.0.jar.sha1", "ARTIFACT", "sha1", null}};

  /**
   * Passed both to the locator and to RepositoryBuilder.build, so the locator can see the
   * repository built in setUp.
   */
  private final RepositoryManager repositoryManager = new RepositoryManager();

  /**
   * setUp registers alice and bob here, and the tests switch the logged-in user through it.
   */
  private final SecuritySystem securitySystem = new SecuritySystem();

  /**
   * Describes the component as the UI would; the first test changes its version and then restores
   * it.
   */
  private final ComponentXO componentXO = new ComponentXO();

  private final DatastoreApplicationLocator locator = new DatastoreApplicationLocator(repositoryManager,
      new ScanFactory(), new DatastorePermissionChecker(new ContentPermissionChecker(),
      new VariableResolverAdapterManager(ImmutableMap.of("default", new AssetVariableResolver()))),
      ImmutableMap.of("default", new DefaultComponentFinder()), new ObjectMapper());

  /**
   * Assigned in setUp and used by the locateAsset test.
   */
  private Repository repository;

  @Before
  public void setUp() throws Exception {
    // The empty braces create an anonymous subclass with no overrides.
    ContentFacetSupport content = new ContentFacetSupport(new FormatStoreManager("maven2"))
    {
    };
    repository = new RepositoryBuilder("maven-releases", "maven2").datastore(content).build(repositoryManager);
    // One component holds all six assets attached in the loop below.
    FluentComponent component = content.components().name("app").namespace("org.example").version("1.0")
        .getOrCreate();
    for (String[] a : ASSETS) {
      // The maven2 attributes of the asset; classifier stays null for the plain jar, the pom and
      // the sha1.
      Map<String, Object> maven = new HashMap<>();
      maven.put("extension", a[2]);
      maven.put("classifier", a[3]);
      // Each blob's content is just the file name, since only paths and attributes matter here.
      content.assets().path(DIR + a[0]).kind(a[1]).component(component)
          .blob(content.blobs().ingest(new StringPayload(a[0], null), Collections.emptyList())).save()
          .withAttribute("maven2", maven);
    }
    componentXO.setRepositoryName("maven-releases");
    componentXO.setFormat("maven2");
    componentXO.setGroup("org.example");
    componentXO.setName("app");
    componentXO.setVersion("1.0");
    // Only alice gets read permission on maven-releases; bob, added next, gets none.
    securitySystem.addUser(new User("alice", "alice@example.com"), "secret",
        ContentPermissionChecker.permission("maven-releases", "maven2", "read"));
    securitySystem.addUser(new User("bob", "bob@example.com"), "secret");
    // Tests start logged in as alice, the user who may read.
    securitySystem.login("alice", "secret");
  }

  @Test
  public void applicationsOfAComponentAreItsReadableArchives() throws Exception {
    // Of the six assets, only the plain jar and the dist zip are expected, joined in the order
    // they were saved; the sources and javadoc jars, the pom and the sha1 are left out.
    assertEquals(DIR + "app-1.0.jar," + DIR + "app-1.0-dist.zip", locator.getApplicationsFromComponent(componentXO)
        .stream().map(FluentAsset::path).collect(Collectors.joining(",")));
    // containsApplication takes the component as JSON text, here the serialized ComponentXO.
    assertTrue(locator.containsApplication(new ObjectMapper().writeValueAsString(componentXO)));
    // Malformed JSON yields false rather than an exception.
    assertFalse(locator.containsApplication("{not json"));

    // No component exists at version 2.0, so the answer is false; the version is set back to 1.0
    // so the next check concerns permission only.
    componentXO.setVersion("2.0");
    assertFalse(locator.containsApplication(new ObjectMapper().writeValueAsString(componentXO)));
    componentXO.setVersion("1.0");
    securitySystem.login("bob", "secret");
    // Without read permission the list comes back empty, whereas locateAsset below throws for the
    // same user.
    assertTrue(locator.getApplicationsFromComponent(componentXO).isEmpty());
  }

  @Test
  public void assetsAreLocatedByPathForThoseWhoMayReadThem() {
    // Lookup by exact path finds the pom even though it is not an application.
    assertEquals(DIR + "app-1.0.pom", locator.locateAsset(repository, DIR + "app-1.0.pom").get().path());
    // An unknown path gives an empty Optional, not an exception.
    assertFalse(locator.locateAsset(repository, DIR + "app-2.0.pom").isPresent());

    securitySystem.login("bob", "secret");
    // For a user without read permission, locating an existing asset throws AuthorizationException
    // instead of returning empty.
    assertThrows(AuthorizationException.class, () -> locator.locateAsset(repository, DIR + "app-1.0.pom"));
  }
}
