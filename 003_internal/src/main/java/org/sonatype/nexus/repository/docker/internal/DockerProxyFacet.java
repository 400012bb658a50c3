/*
 * Holds the settings of a Docker proxy repository and the default logic that works out the image
 * index address, fetches auth tokens from upstream and checks or merges foreign-layer whitelist
 * regexes. Both token calls use the client from the repository's HttpClientFacet, pass the request
 * to DockerFacetUtils.executeOK and close the response in a finally block. The index token is
 * cached in the request context attributes, so a second call on the same context does not go to
 * the network. Whitelist patterns may come as separate attributes whose keys start with
 * "whitelistUrl", next to the list property; one method validates both forms and another folds the
 * prefixed ones into the list.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import javax.validation.ConstraintViolation;
import javax.validation.constraints.NotNull;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.slf4j.Logger;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.internal.auth.DockerTokenDecoder;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.validation.ConstraintViolationFactory;
import org.sonatype.nexus.validation.ConstraintViolations;
import org.sonatype.nexus.validation.constraint.Url;

public interface DockerProxyFacet
{
  public static class Config
  {
    public enum IndexType
    {
      /**
       * Uses this repositories remote URL as the image index.
       */
      REGISTRY,

      /**
       * Uses the Docker Hub index.
       */
      HUB,

      /**
       * Uses an external URL as the image index.
       */
      CUSTOM
    }

    /**
     * Each attribute key starting with this prefix holds one pattern; moveUIWhitelistPatterns
     * copies its value into the list under FOREIGN_LAYER_WHITELIST_PROP and then removes the key.
     */
    public static final String UI_WHITELIST_URL_PREFIX = "whitelistUrl";

    public static final String FOREIGN_LAYER_WHITELIST_PROP = "foreignLayerUrlWhitelist";

    /**
     * Type of index used to lookup images on upstream registry.
     */
    @NotNull
    public IndexType indexType;

    /**
     * URL of custom index to use, if needed.
     */
    @Url
    public URI indexUrl;

    /**
     * Flag controlling whether the system truststore is used rather than just the default JDK.
     */
    public Boolean useTrustStoreForIndexAccess;

    /**
     * Flag controlling whether foreign layers should be cached in the repository.
     */
    public Boolean cacheForeignLayers;

    /**
     * List of URL patterns which identify remote content locations. Blobs from these URLs that are indicated as foreign
     * layers will be cached.
     */
    public List<String> foreignLayerUrlWhitelist;

    @Override
    public String toString() {
      return getClass().getSimpleName() + "{" +
          "indexType=" + indexType +
          ", indexUrl=" + indexUrl +
          ", useTrustStoreForIndexAccess=" + useTrustStoreForIndexAccess +
          ", cacheForeignLayers=" + cacheForeignLayers +
          ", foreignLayerUrlWhitelist=" + foreignLayerUrlWhitelist +
          '}';
    }
  }

  /**
   * Returned by getIndexUri when the index type is REGISTRY.
   */
  public URI getRemoteUrl();

  /**
   * The index rest api url, which may be different than the upstream registry's root url.
   */
  default URI getIndexUri(final DockerProxyFacet.Config config) {
    // A null indexType makes this enum switch throw NullPointerException; CUSTOM reaches the
    // default branch and returns indexUrl, which is null if it was never set.
    switch(config.indexType) {
      case REGISTRY:
        return getRemoteUrl();
      case HUB:
        return DockerFacetUtils.getHubUri();
      default:
        return config.indexUrl;
    }
  }

  /**
   * Retrieve a token through a GET request to the index, caching it in the context attributes.
   *
   * @return token parsed from X-Docker-Token header.
   */
  default String retrieveToken(final Context context,
                       final DockerProxyFacet.Config config,
                       final Repository repository) throws AuthenticationException
  {
    // A token cached by an earlier call on the same context skips the whole request below.
    String token = context.getAttributes().get("X-Docker-Token", String.class);
    if (token == null) {
      HttpResponse response = null;
      final URI indexUri = getIndexUri(config);
      try {
        final TokenMatcher.State state = V2Handlers.matcherState(context);
        final HttpClient client = repository.facet(HttpClientFacet.class).getHttpClient();
        // The path comes from the image name in the matched route's token state and is resolved
        // against the index URI.
        final HttpGet request = new HttpGet(indexUri.resolve(DockerFacetUtils.v1imagesIndexName(V1Handlers.name(state))));
        // Setting this header to "true" asks the index to send a token back in the response header
        // of the same name.
        request.addHeader("X-Docker-Token", "true");
        response = DockerFacetUtils.executeOK(indexUri.toASCIIString(), client, request);
        // A successful response that lacks the header counts as an authentication failure, so a
        // null token is never returned or cached.
        if (response.getFirstHeader("X-Docker-Token") == null) {
          throw new AuthenticationException(String.format("Could not retrieve token from %s. %s response header not set", indexUri, "X-Docker-Token"));
        }
        token = response.getFirstHeader("X-Docker-Token").getValue();
        // Cached under the same attribute key that is read at the top of this method.
        context.getAttributes().set("X-Docker-Token", token);
      }
      catch (IOException e) {
        // Wrapping the IOException means callers handle only AuthenticationException.
        throw new AuthenticationException(String.format("Could not retrieve token from %s", indexUri), e);
      }
      finally {
        // Runs on success and on failure; response is still null if the request never returned,
        // and closeQuietly accepts null.
        HttpClientUtils.closeQuietly(response);
      }
    }
    return token;
  }

  /**
   * Retrieve a bearer token from the remote authorized server.
   *
   * @return token, which may be a base64 encoded JSON string.
   */
  default String retrieveBearerToken(final String realm,
                             final String service,
                             final String scope,
                             final Repository repository,
                             final Logger log) throws AuthenticationException
  {
    // Declared outside the try so the finally block can close it.
    HttpResponse response = null;
    try {
      final HttpClient client = repository.facet(HttpClientFacet.class).getHttpClient();
      log.trace("Retrieving bearer token for realm: {}, service: {}, scope: {}", realm, service, scope);
      final HttpGet request = new HttpGet(DockerFacetUtils.buildUrl(realm, service, scope, repository));
      // When the facet supplies Basic credentials they are sent with the first request instead of
      // waiting for a challenge.
      final Header preemptiveBasicAuth = repository.facet(HttpClientFacet.class).createBasicAuthHeader();
      if (preemptiveBasicAuth != null) {
        request.setHeader(preemptiveBasicAuth);
      }
      response = DockerFacetUtils.executeOK(realm, client, request);
      final String token = DockerFacetUtils.readToken(response, realm);
      // The guard skips decoding the token when trace is off; only the form from decodeToLoggable
      // is logged, never the raw token.
      if (log.isTraceEnabled()) {
        log.trace("Docker token is: {}", DockerTokenDecoder.decodeToLoggable(token));
      }
      return token;
    }
    catch (IOException e) {
      throw new AuthenticationException("Could not retrieve bearer token from " + realm, e);
    }
    finally {
      HttpClientUtils.closeQuietly(response);
    }
  }

  default void validateWhitelistPatterns(final Configuration configuration,
                                final ConstraintViolationFactory constraintViolationFactory,
                                final Logger log)
  {
    // Gathers every bad pattern so that one call reports all of them together rather than stopping
    // at the first.
    final Set<ConstraintViolation<?>> violations = new HashSet<>();

    // Compiling is the only check; any exception becomes a violation on "attributes.dockerProxy."
    // plus the key, e.g. "attributes.dockerProxy.whitelistUrl2", carrying the exception message.
    BiConsumer<String,String> validateRegex = (regex, key) -> {
      try {
        Pattern.compile(regex);
      } catch (Exception e) {
        violations.add(constraintViolationFactory.createViolation("attributes.dockerProxy." + key,
                "Invalid regex: " + e.getMessage()));
      }
    };

    configuration.attributes("dockerProxy")
            .keys()
            .stream()
            .filter(key -> key.startsWith(Config.UI_WHITELIST_URL_PREFIX))
            .forEach(key -> validateRegex.accept(configuration.attributes("dockerProxy").require(key, String.class), key));

    // Entries of the list property all report under the list's own key, so a bad entry is not
    // pointed out by position.
    if (configuration.attributes("dockerProxy").contains(Config.FOREIGN_LAYER_WHITELIST_PROP)) {
      ((Iterable<String>) configuration.attributes("dockerProxy")
              .require(Config.FOREIGN_LAYER_WHITELIST_PROP, Iterable.class))
              .forEach(whitelistItem -> validateRegex.accept(whitelistItem, Config.FOREIGN_LAYER_WHITELIST_PROP));
    }

    ConstraintViolations.maybePropagate(violations, log);
  }

  /**
   * Example: whitelistUrl0="a", whitelistUrl1="a" and a list holding "b" leave the list as "b",
   * "a", with both prefixed keys removed.
   */
  default void moveUIWhitelistPatterns(final Configuration configuration) {

    // When the property is absent, an empty list is stored first and the loop below adds to it.
    List<String> whitelist = configuration.attributes("dockerProxy").get(Config.FOREIGN_LAYER_WHITELIST_PROP, List.class);

    if (whitelist == null) {
      whitelist = Lists.newArrayList();
      configuration.attributes("dockerProxy").set(Config.FOREIGN_LAYER_WHITELIST_PROP, whitelist);
    }

    // An explicit iterator is used so matching keys can be removed through keys.remove() during
    // the scan.
    Iterator<String> keys = configuration.attributes("dockerProxy").keys().iterator();
    while(keys.hasNext()) {
      String key = keys.next();
      if (key.startsWith(Config.UI_WHITELIST_URL_PREFIX)) {
        // Values already in the list are not added again, but their keys are still removed.
        if(!whitelist.contains(configuration.attributes("dockerProxy").require(key, String.class))) {
          whitelist.add(configuration.attributes("dockerProxy").require(key, String.class));
        }
        keys.remove();
      }
    }
  }

}
