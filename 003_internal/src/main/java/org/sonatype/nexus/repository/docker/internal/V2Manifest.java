package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A parsed image manifest or manifest list: its media type and the blobs or manifests it names.
 */
public class V2Manifest
{
  /**
   * The manifest schema a client asks for.
   */
  public enum SchemaVersion
  {
    Schema1, Schema2
  }

  private final String mediaType;

  private final Descriptor config;

  private final List<Descriptor> layers;

  private final List<Descriptor> manifests;

  private final Map<String, Object> manifest;

  public V2Manifest(final String mediaType,
                    @Nullable final Descriptor config,
                    final List<Descriptor> layers,
                    final List<Descriptor> manifests,
                    final Map<String, Object> manifest)
  {
    this.mediaType = mediaType;
    this.config = config;
    this.layers = layers;
    this.manifests = manifests;
    this.manifest = manifest;
  }

  /**
   * The manifest's JSON as it was read.
   */
  public Map<String, Object> getManifest() {
    return manifest;
  }

  /**
   * The digests of the blobs the manifest names: its configuration and layers.
   */
  public Collection<DockerDigest> referencedDigests() {
    List<Descriptor> blobs = new ArrayList<>(layers);
    if (config != null) {
      blobs.add(config);
    }
    return blobs.stream().map(blob -> DockerDigest.parse(blob.getDigest())).collect(Collectors.toList());
  }

  /**
   * The digests of the manifests of a manifest list or index.
   */
  public List<DockerDigest> getListedManifests() {
    return manifests.stream().map(child -> DockerDigest.parse(child.getDigest())).collect(Collectors.toList());
  }

  public String getMediaType() {
    return mediaType;
  }

  /**
   * The image configuration blob, null for schema 1 manifests and manifest lists.
   */
  @Nullable
  public Descriptor getConfig() {
    return config;
  }

  /**
   * The layer blobs, base layer first.
   */
  public List<Descriptor> getLayers() {
    return layers;
  }

  /**
   * The manifests of a manifest list or index.
   */
  public List<Descriptor> getManifests() {
    return manifests;
  }

  /**
   * A reference to a blob or manifest by digest.
   */
  public static class Descriptor
  {
    private final String mediaType;

    private final String digest;

    private final List<String> urls;

    public Descriptor(@Nullable final String mediaType, final String digest, @Nullable final List<String> urls) {
      this.mediaType = mediaType;
      this.digest = digest;
      this.urls = urls;
    }

    @Nullable
    public String getMediaType() {
      return mediaType;
    }

    public String getDigest() {
      return digest;
    }

    @Nullable
    public List<String> getUrls() {
      return urls;
    }
  }
}
