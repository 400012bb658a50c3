/*
 * Finds the scannable application archives among a component's assets in a content-store
 * repository. containsApplication parses a component's JSON model and calls
 * getApplicationsFromComponent. That method resolves the repository, picks a format-specific
 * ComponentFinder, takes the first matching component's assets and passes them through
 * locateApplications. That filter keeps only assets that are not Maven side files, end in a
 * supported archive extension and pass the permission check. locateAsset is the single-path
 * lookup, and it throws on a forbidden asset rather than filtering it out.
 */
package com.telralix.nexus.ahc.internal.datastore;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.ahc.internal.ApplicationLocator;
import com.telralix.nexus.ahc.internal.ScanFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.search.ComponentFinder;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;

@Named
@Singleton
public class DatastoreApplicationLocator
    extends ComponentSupport
    implements ApplicationLocator
{
  private final RepositoryManager repositoryManager;
  private final ScanFactory scanFactory;
  private final DatastorePermissionChecker permissionChecker;
  private final Map<String, ComponentFinder> componentFinders;
  private final ObjectMapper objectMapper;

  @Inject
  public DatastoreApplicationLocator(final RepositoryManager repositoryManager,
                                     final ScanFactory scanFactory,
                                     final DatastorePermissionChecker permissionChecker,
                                     final Map<String, ComponentFinder> componentFinders,
                                     final ObjectMapper objectMapper)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.scanFactory = checkNotNull(scanFactory);
    this.permissionChecker = checkNotNull(permissionChecker);
    this.componentFinders = checkNotNull(componentFinders);
    this.objectMapper = checkNotNull(objectMapper);
  }

  @Override
  public boolean containsApplication(final String componentModel) {
    boolean containsApplication = false;
    try {
      ComponentXO componentXO = objectMapper.readValue(componentModel, ComponentXO.class);
      Collection<FluentAsset> assets = getApplicationsFromComponent(componentXO);
      containsApplication = !assets.isEmpty();
    } catch (IOException e) {
      log.error(e.toString());
    }
    return containsApplication;
  }

  public Collection<FluentAsset> getApplicationsFromComponent(final ComponentXO componentXO) {
    Repository repository = repositoryManager.get(componentXO.getRepositoryName());
    // Formats without their own finder fall back to the entry keyed "default".
    ComponentFinder componentFinder = componentFinders.getOrDefault(componentXO.getFormat(),
        componentFinders.get("default"));

    Stream<FluentComponent> components = componentFinder.findComponentsByModel(repository, componentXO.getId(),
        componentXO.getGroup(), componentXO.getName(), componentXO.getVersion());

    // Only the first component the finder yields is used; no match gives an empty list, so the
    // filtered result is empty too.
    Collection<FluentAsset> assets =
        components.findFirst().map(FluentComponent::assets).orElse(Collections.emptyList());

    return locateApplications(repository, assets);
  }

  Optional<FluentAsset> locateAsset(final Repository repository, final String assetPath) {
    Optional<FluentAsset> asset = repository.facet(ContentFacet.class).assets().path(assetPath).find();

    // A missing asset gives an empty Optional, but an existing one that fails the permission check
    // throws AuthorizationException, so callers can tell forbidden from absent.
    if (asset.isPresent() && !permissionChecker.isAccessPermitted(repository, asset.get())) {
      throw new AuthorizationException();
    }

    return asset;
  }

  Collection<FluentAsset> locateApplications(final Repository repository, final Collection<FluentAsset> assets) {
    // The predicates run in this order and stop at the first failure, so the permission check runs
    // only for assets that already look like supported archives.
    Predicate<FluentAsset> predicate = this::notSomeMavenNonArtifact;
    predicate = predicate.and(this::supportedArchiveType);
    predicate = predicate.and(asset -> permissionChecker.isAccessPermitted(repository, asset));

    return assets.stream()
        .filter(predicate)
        .collect(toList());
  }

  private boolean notSomeMavenNonArtifact(final FluentAsset asset) {
    // Assets without maven2 attributes pass unchanged; only Maven assets are narrowed further.
    if (!asset.attributes().contains("maven2")) {
      return true;
    }
    NestedAttributesMap attribs = asset.attributes().child("maven2");
    // A missing classifier defaults to an empty string, so a main artifact with no classifier
    // passes. Classifier "sources" or "test-javadoc" fails the endsWith checks, and the asset must
    // also be of kind ARTIFACT and not have extension pom.
    Object classifierAttr = attribs.get("classifier", "");
    return "ARTIFACT".equals(asset.kind()) &&
        !"pom".equals(attribs.get("extension")) &&
        classifierAttr != null &&
        !classifierAttr.toString().endsWith("sources") &&
        !classifierAttr.toString().endsWith("javadoc");
  }

  private boolean supportedArchiveType(final FluentAsset asset) {
    Set<String> extensions = scanFactory.getSupportedArchiveTypes();
    // Only the path is lowercased: "/lib/App.JAR" becomes "/lib/app.jar" and matches extension
    // "jar". Extensions are compared as given, with a leading dot, so "x.gear" does not match
    // "ear".
    String name = asset.path().toLowerCase(Locale.ENGLISH);
    return extensions.stream().anyMatch(extension -> name.endsWith('.' + extension));
  }
}
