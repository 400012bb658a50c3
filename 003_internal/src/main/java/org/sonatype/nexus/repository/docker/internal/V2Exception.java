package org.sonatype.nexus.repository.docker.internal;

/**
 * An error of the V2 registry API: its error code, message and the HTTP status it is answered with.
 */
public class V2Exception
    extends RuntimeException
{
  private final int httpCode;

  private final String code;

  public V2Exception(final int httpCode, final String code, final String message) {
    super(message);
    this.httpCode = httpCode;
    this.code = code;
  }

  public int getHttpCode() {
    return httpCode;
  }

  public String getCode() {
    return code;
  }

  /**
   * No blob of that digest.
   */
  public static class BlobNotFound
      extends V2Exception
  {
    public BlobNotFound(final DockerDigest digest) {
      super(404, "BLOB_UNKNOWN", "blob unknown to registry: " + digest);
    }
  }

  /**
   * A chunk whose range does not continue the upload.
   */
  public static class RangeInvalid
      extends V2Exception
  {
    public RangeInvalid(final String message) {
      super(416, "RANGE_INVALID", message);
    }
  }

  /**
   * No upload of that id.
   */
  public static class BlobUploadUnknown
      extends V2Exception
  {
    public BlobUploadUnknown(final String message) {
      super(404, "BLOB_UPLOAD_UNKNOWN", message);
    }
  }

  /**
   * No image of that name.
   */
  public static class NameUnknown
      extends V2Exception
  {
    public NameUnknown(final String name) {
      super(404, "NAME_UNKNOWN", "repository name not known to registry: " + name);
    }
  }

  /**
   * Content that does not match its digest.
   */
  public static class DigestInvalid
      extends V2Exception
  {
    public DigestInvalid(final String message) {
      super(400, "DIGEST_INVALID", message);
    }
  }

  /**
   * Content whose hash is not the digest it was asked for by.
   */
  public static class DigestInvalidByMismatch
      extends DigestInvalid
  {
    public DigestInvalidByMismatch() {
      super("provided digest did not match content");
    }
  }

  /**
   * No manifest under that tag.
   */
  public static class ManifestUnknownByTag
      extends V2Exception
  {
    public ManifestUnknownByTag(final String name, final String tag) {
      super(404, "MANIFEST_UNKNOWN", "manifest unknown: " + name + ":" + tag);
    }
  }

  /**
   * No manifest of that digest.
   */
  public static class ManifestUnknownByDigest
      extends V2Exception
  {
    public ManifestUnknownByDigest(final String name, final DockerDigest digest) {
      super(404, "MANIFEST_UNKNOWN", "manifest unknown: " + name + "@" + digest);
    }
  }

  /**
   * A manifest that cannot be read.
   */
  public static class ManifestInvalid
      extends V2Exception
  {
    public ManifestInvalid(final String message) {
      super(400, "MANIFEST_INVALID", message);
    }
  }

  /**
   * A manifest naming a blob or manifest the repository does not hold.
   */
  public static class ManifestBlobUnknown
      extends V2Exception
  {
    public ManifestBlobUnknown(final String digest) {
      super(400, "MANIFEST_BLOB_UNKNOWN", "blob unknown to registry: " + digest);
    }
  }
}
