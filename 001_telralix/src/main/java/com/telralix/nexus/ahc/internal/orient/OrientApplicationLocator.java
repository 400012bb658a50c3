/*
 * Finds the scannable application archives of a component and reads single assets for analysis, in
 * short Orient storage transactions. getApplicationsFromComponent picks a ComponentFinder by the
 * component's format, falling back to the "default" entry, and takes only the first match. It then
 * browses that component's assets in a transaction and keeps those that pass three filters: not a
 * Maven pom, sources, javadoc or non-artifact; an archive extension supported by ScanFactory; and
 * read access granted by OrientPermissionChecker. containsApplication runs the same path from JSON
 * text. locateAsset reads one asset by id and rejects it with AuthorizationException when it
 * exists but is not readable.
 */
package com.telralix.nexus.ahc.internal.orient;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.telralix.nexus.ahc.internal.ApplicationLocator;
import com.telralix.nexus.ahc.internal.ScanFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.coreui.ComponentXO;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetEntityAdapter;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.ComponentFinder;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

@Named
@Singleton
public class OrientApplicationLocator
  extends ComponentSupport
  implements ApplicationLocator
{
  private final RepositoryManager repositoryManager;

  private final AssetEntityAdapter assetEntityAdapter;

  private final ScanFactory scanFactory;

  private final OrientPermissionChecker permissionChecker;

  /**
   * Finders keyed by repository format; the entry under "default" serves any format without its
   * own key.
   */
  private final Map<String, ComponentFinder> componentFinders;

  private final ObjectMapper objectMapper;

  @Inject
  public OrientApplicationLocator(final RepositoryManager repositoryManager,
                                  final AssetEntityAdapter assetEntityAdapter,
                                  final ScanFactory scanFactory,
                                  final OrientPermissionChecker permissionChecker,
                                  final Map<String, ComponentFinder> componentFinders,
                                  final ObjectMapper objectMapper)
  {
    this.repositoryManager = Preconditions.checkNotNull(repositoryManager);
    this.assetEntityAdapter = Preconditions.checkNotNull(assetEntityAdapter);
    this.scanFactory = Preconditions.checkNotNull(scanFactory);
    this.permissionChecker = Preconditions.checkNotNull(permissionChecker);
    this.componentFinders = Preconditions.checkNotNull(componentFinders);
    this.objectMapper = Preconditions.checkNotNull(objectMapper);
  }

  @Nullable
  public Asset locateAsset(final Repository repository, final String assetId) {
    Asset asset;
    // The transaction closes before the permission check, so the returned asset is used outside
    // it.
    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      storageTx.begin();
      asset = assetEntityAdapter.read(storageTx.getDb(), new DetachedEntityId(assetId));
    }

    // A missing asset is returned as null without a permission check; only an existing, unreadable
    // asset throws.
    if (asset != null && !permissionChecker.isAccessPermitted(repository, asset)) {
      throw new AuthorizationException();
    }
    return asset;
  }

  @Override
  public boolean containsApplication(final String componentModel) {
    // Parse failures are logged and reported as false rather than propagated to the caller.
    boolean containsApplication = false;
    try {
      ComponentXO componentXO = objectMapper.readValue(componentModel, ComponentXO.class);
      Collection<Asset> assets = getApplicationsFromComponent(componentXO);
      containsApplication = !assets.isEmpty();
    }
    catch (IOException e) {
      log.error(e.toString());
    }
    return containsApplication;
  }

  public Collection<Asset> getApplicationsFromComponent(final ComponentXO componentXO) {
    Repository repository = repositoryManager.get(componentXO.getRepositoryName());
    // An unknown repository name fails here with NullPointerException before any finder is chosen.
    Preconditions.checkNotNull(repository);
    // Example: a format such as "npm" with no entry of its own uses the finder stored under
    // "default".
    ComponentFinder componentFinder = componentFinders.getOrDefault(componentXO.getFormat(), componentFinders.get("default"));
    List<Component> components = componentFinder.findMatchingComponents(repository, componentXO.getId(), componentXO.getGroup(), componentXO.getName(), componentXO.getVersion());
    // Only the first matching component is inspected. No match gives an empty list.
    return components.isEmpty() ? Collections.emptyList() : locateApplications(repository, components.get(0));
  }

  Collection<Asset> locateApplications(final Repository repository, final Component component) {
    Collection<Asset> assets;
    try (StorageTx storageTx = repository.facet(StorageFacet.class).txSupplier().get()) {
      storageTx.begin();

      // Copying into a list reads every asset while the transaction is still open, so filtering
      // can run after it closes.
      assets = Lists.newArrayList(storageTx.browseAssets(component));
    }

    return locateApplications(repository, assets);
  }

  Collection<Asset> locateApplications(final Repository repository, final Iterable<Asset> assets) {
    // The predicates run in this order and short-circuit, so the permission lookup happens only
    // for assets that passed the Maven and extension checks.
    Predicate<Asset> predicate = this::notSomeMavenNonArtifact;

    predicate = predicate.and(this::supportedArchiveType);

    predicate = predicate.and(asset -> permissionChecker.isAccessPermitted(repository, asset));

    return StreamSupport.stream(assets.spliterator(), false)
      .filter(predicate)
      .collect(Collectors.toList());
  }

  /**
   * Example: "lib/App.JAR" is lowercased to "lib/app.jar" and matches if the set holds "jar"; the
   * set entries are expected without a leading dot, since one is prepended, so "ajar" would not
   * match.
   */
  private boolean supportedArchiveType(final Asset asset) {
    Set<String> extensions = scanFactory.getSupportedArchiveTypes();
    String name = asset.name().toLowerCase(Locale.ENGLISH);
    return extensions.stream().anyMatch(e -> name.endsWith("." + e));
  }

  /**
   * Maven-specific attributes only exist for format 'maven2'
   */
  private boolean notSomeMavenNonArtifact(final Asset asset) {
    // Assets without a maven2 attribute map, i.e. other formats, always pass this filter.
    if (!asset.attributes().contains("maven2")) {
      return true;
    }

    NestedAttributesMap attribs = asset.attributes().child("maven2");
    // A missing classifier defaults to "", which ends with neither suffix, so an unclassified
    // artifact passes.
    Object classifierAttr = attribs.get("classifier", "");
    // Example: an ARTIFACT with extension "jar" and classifier "sources" is rejected, as is any
    // asset whose asset_kind is absent or not "ARTIFACT".
    return "ARTIFACT".equals(attribs.get("asset_kind")) &&
      /* ignore poms */ !"pom".equals(attribs.get("extension")) &&
      classifierAttr != null && !classifierAttr.toString().endsWith("sources") &&
      !classifierAttr.toString().endsWith("javadoc");
  }
}
