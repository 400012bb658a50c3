package org.sonatype.nexus.repository.docker.internal;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

/**
 * Reads the tokens of a matched V1 route.
 */
public final class V1Handlers
{
  private V1Handlers() {
  }

  /**
   * The repository name, absent from the routes of a layer.
   */
  @Nullable
  public static String name(final TokenMatcher.State state) {
    return state.getTokens().get("name");
  }

  @Nullable
  public static String tag(final TokenMatcher.State state) {
    return state.getTokens().get("tag");
  }

  @Nullable
  public static String layerId(final TokenMatcher.State state) {
    return state.getTokens().get("layerId");
  }
}
