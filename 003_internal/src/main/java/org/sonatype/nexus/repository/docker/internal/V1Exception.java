package org.sonatype.nexus.repository.docker.internal;

/**
 * An error of the V1 registry API, with the HTTP status it is answered with.
 */
public class V1Exception
    extends RuntimeException
{
  private final int httpCode;

  public V1Exception(final int httpCode, final String message) {
    super(message);
    this.httpCode = httpCode;
  }

  public int getHttpCode() {
    return httpCode;
  }

  /**
   * No images index for the repository.
   */
  public static class ImagesNotFound
      extends V1Exception
  {
    public ImagesNotFound() {
      super(404, "Images not found");
    }
  }

  /**
   * Layer metadata that is not valid for the layer.
   */
  public static class InvalidLayerMetadata
      extends V1Exception
  {
    public InvalidLayerMetadata(final String message) {
      super(400, message);
    }
  }

  /**
   * A write to a layer that is already finished.
   */
  public static class ImageAlreadyExists
      extends V1Exception
  {
    public ImageAlreadyExists() {
      this("Image already exists");
    }

    public ImageAlreadyExists(final String message) {
      super(409, message);
    }
  }

  /**
   * No finished layer of that id.
   */
  public static class ImageNotFound
      extends V1Exception
  {
    public ImageNotFound() {
      super(404, "Image not found");
    }
  }

  /**
   * A client too old to send what the registry needs.
   */
  public static class OldDocker
      extends V1Exception
  {
    public OldDocker(final String message) {
      super(400, message);
    }
  }

  /**
   * A missing, malformed or wrong layer checksum.
   */
  public static class InvalidChecksum
      extends V1Exception
  {
    public InvalidChecksum(final String message) {
      super(400, message);
    }
  }

  /**
   * No tags for the repository.
   */
  public static class RepositoryNotFound
      extends V1Exception
  {
    public RepositoryNotFound() {
      super(404, "Repository not found");
    }
  }

  /**
   * No such tag.
   */
  public static class TagNotFound
      extends V1Exception
  {
    public TagNotFound() {
      super(404, "Tag not found");
    }
  }

  /**
   * A body that is not the JSON expected.
   */
  public static class InvalidJson
      extends V1Exception
  {
    public InvalidJson() {
      super(400, "Invalid JSON");
    }
  }

  /**
   * A tag name that is not allowed.
   */
  public static class InvalidTagName
      extends V1Exception
  {
    public InvalidTagName() {
      super(400, "Invalid tag name");
    }
  }

  /**
   * A remote's answer that could not be stored, such as JSON of the wrong form.
   */
  public static class InvalidResponseFromRemote
      extends V1Exception
  {
    public InvalidResponseFromRemote(final V1Exception cause, final String remoteUrl, final String requestPath) {
      super(502, "Invalid response from " + remoteUrl + " for " + requestPath + ": " + cause.getMessage());
      initCause(cause);
    }
  }
}
