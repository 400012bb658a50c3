package org.sonatype.nexus.repository.docker.internal.orient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import com.google.common.collect.ImmutableList;
import org.sonatype.nexus.repository.docker.internal.DockerForeignLayerSource;

/**
 * The foreign layer URLs of the proxies on orient storage, kept with the host's data, here in memory.
 */
@Named
@Singleton
public class OrientDockerForeignLayerSource
    implements DockerForeignLayerSource
{
  private final Map<String, List<String>> urlsByDigest = new ConcurrentHashMap<>();

  @Nullable
  @Override
  public List<String> getForeignLayerUrls(final String digest) {
    return urlsByDigest.get(digest);
  }

  @Override
  public void updateForeignLayerUrls(final String digest, final List<String> urls) {
    urlsByDigest.put(digest, ImmutableList.copyOf(urls));
  }
}
