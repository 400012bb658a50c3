/*
 * Routes each docker proxy request by trying fixed V1 and V2 path patterns in turn. The first
 * pattern that matches puts its token state and asset kind on the context attributes. It then
 * hands the context to the repository's ProxyFacetSupport, whose content becomes the response. A
 * request that matches no pattern is answered 404 without calling the proxy facet.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.Map;

import com.google.common.collect.ImmutableMap;
import org.sonatype.nexus.repository.proxy.ProxyFacetSupport;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static org.sonatype.nexus.repository.docker.internal.AssetKind.BLOB;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.CATALOG;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.IMAGES;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.LAYER_ANCESTRY;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.LAYER_CONTENT;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.LAYER_METADATA;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.MANIFEST;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.SEARCH;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.TAG;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.TAGS;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.TAG_LIST;

/**
 * The docker proxy repository's routes: the matched path's tokens and asset kind are set on the context, then the
 * repository's proxy facet gets the content. The tokens are those {@link V1Handlers} and {@link V2Handlers} read.
 */
public class DockerProxyRoutes
    implements ViewFacet.Handler
{
  /**
   * Only sha256 with lower-case hex matches: /v2/foo/blobs/sha256:ab12 gives digestAlg sha256 and
   * digestHex ab12, while an upper-case or sha512 digest does not match this part.
   */
  private static final String DIGEST = "{digestAlg:sha256}:{digestHex:[a-f0-9]+}";

  /**
   * ImmutableMap keeps insertion order, so handle tries the routes as listed, with the digest
   * manifest route before the tag one. The name token may span slashes:
   * /v2/library/ubuntu/tags/list gives name library/ubuntu.
   */
  private static final Map<TokenMatcher, AssetKind> ROUTES = ImmutableMap.<TokenMatcher, AssetKind>builder()
      .put(new TokenMatcher("/v2/_catalog"), CATALOG)
      .put(new TokenMatcher("/v2/{name:.+}/tags/list"), TAG_LIST)
      .put(new TokenMatcher("/v2/{name:.+}/manifests/" + DIGEST), MANIFEST)
      .put(new TokenMatcher("/v2/{name:.+}/manifests/{tag}"), MANIFEST)
      .put(new TokenMatcher("/v2/{name:.+}/blobs/" + DIGEST), BLOB)
      .put(new TokenMatcher("/v1/repositories/{name:.+}/images"), IMAGES)
      .put(new TokenMatcher("/v1/repositories/{name:.+}/tags"), TAGS)
      .put(new TokenMatcher("/v1/repositories/{name:.+}/tags/{tag}"), TAG)
      .put(new TokenMatcher("/v1/images/{layerId}/json"), LAYER_METADATA)
      .put(new TokenMatcher("/v1/images/{layerId}/layer"), LAYER_CONTENT)
      .put(new TokenMatcher("/v1/images/{layerId}/ancestry"), LAYER_ANCESTRY)
      .put(new TokenMatcher("/v1/search"), SEARCH)
      .build();

  /**
   * 200 with the proxied content; 404 when no route matches or there is no content.
   */
  @Override
  public Response handle(final Context context) throws Exception {
    for (Map.Entry<TokenMatcher, AssetKind> route : ROUTES.entrySet()) {
      TokenMatcher.State state = route.getKey().matches(context.getRequest().getPath());
      if (state != null) {
        // Both attributes must be set before the proxy facet runs, since V2Handlers.matcherState
        // requires the state from the attributes.
        context.getAttributes().set(TokenMatcher.State.class, state);
        context.getAttributes().set(AssetKind.class, route.getValue());
        Content content = context.getRepository().facet(ProxyFacetSupport.class).get(context);
        // A null content becomes 404 with no payload; exceptions from the proxy facet propagate to
        // the caller.
        return new Response(new Status(content == null ? 404 : 200), content);
      }
    }
    return new Response(new Status(404), null);
  }
}
