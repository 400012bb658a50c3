package org.sonatype.nexus.repository.docker.internal.datastore.store;

/**
 * A layer digest and its foreign URLs, a JSON array.
 */
public class DockerForeignLayersData
{
  private String digest;

  private String urls;

  public String getDigest() {
    return digest;
  }

  public void setDigest(final String digest) {
    this.digest = digest;
  }

  public String getUrls() {
    return urls;
  }

  public void setUrls(final String urls) {
    this.urls = urls;
  }
}
