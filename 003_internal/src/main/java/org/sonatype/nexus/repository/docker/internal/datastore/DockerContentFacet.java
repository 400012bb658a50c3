/*
 * Declares the Docker storage operations a repository exposes on top of its generic content facet.
 * It covers lookups of assets by path, filter or content digest, lookups of image components by
 * name and tag, and writes of tags, manifests, blobs and layer ancestry. Writes take the payload
 * either as Content still to be ingested or as an already ingested TempBlob. Filter lookups take a
 * filter string plus a parameter map, and their paged forms resume from a continuation token.
 * Foreign layer URLs are read and written per digest, and both calls can fail on JSON conversion.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Facet.Exposed
public interface DockerContentFacet
    extends ContentFacet
{
  Optional<FluentAsset> findAsset(String path);

  Iterable<FluentAsset> findAssets(String filter, Map<String, Object> filterParams);

  /**
   * Paged form of the filter lookup: returns one batch of matches, resuming from the given
   * continuation token.
   */
  Continuation<FluentAsset> findAssets(String filter, Map<String, Object> filterParams, String continuationToken);

  FluentAsset findAssetByContentDigest(DockerDigest digest);

  Optional<FluentComponent> findComponentByNameAndTag(String name, String tag);

  Iterable<FluentComponent> findComponentsByName(String name);

  Optional<Content> get(String path);

  Content put(String path, Content content, AssetKind assetKind, Map<String, Object> fieldValues);

  Content put(String path, TempBlob blob, Content content, AssetKind assetKind, Map<String, Object> fieldValues);

  /**
   * The two attribute maps are kept apart: one is applied to the stored tag asset and the other to
   * the component for the image name and tag.
   */
  Content putTag(String name, String tag, TempBlob blob, Content content, Map<String, Object> assetAttributes,
                 Map<String, Object> componentAttributes);

  Content putManifestByTag(String name, String tag, DockerDigest digest, TempBlob blob, Content content);

  Content putManifestByDigest(String name, DockerDigest digest, TempBlob blob, Content content);

  Content putBlob(DockerDigest digest, Content content, AssetKind assetKind, Map<String, Object> fieldValues);

  void putAncestry(String name, String layerId, List<String> ancestry);

  void updateForeignLayerUrls(final String digest, final List<String> urls) throws JsonProcessingException;

  Iterable<FluentAsset> findV1ChildAssets(final String parentLayerId);

  List<String> getForeignLayerUrls(final String digest) throws JsonProcessingException;

  Continuation<FluentComponent> getV1ComponentsBeforeOffset(final OffsetDateTime offsetTime,
                                                            final String continuationToken);
}
