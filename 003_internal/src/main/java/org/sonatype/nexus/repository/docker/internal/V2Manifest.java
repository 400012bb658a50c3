package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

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

  public V2Manifest(final String mediaType,
                    @Nullable final Descriptor config,
                    final List<Descriptor> layers,
                    final List<Descriptor> manifests)
  {
    this.mediaType = mediaType;
    this.config = config;
    this.layers = layers;
    this.manifests = manifests;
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
