package org.sonatype.nexus.repository.docker.internal.auth;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;

/**
 * An HTTP context that answers a docker remote's challenges: {@code Bearer realm=..,service=..,scope=..} with a
 * token from {@link #retrieveBearerToken} and the V1 {@code Token} challenge with one from {@link #retrieveToken}.
 * Only the remote's host is answered.
 */
public abstract class DockerAuthHttpClientContext
    extends HttpClientContext
{
  protected DockerAuthHttpClientContext(final URI remoteUrl) {
    setAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create()
        .register("Bearer", context -> new TokenScheme("Bearer"))
        .register("Token", context -> new TokenScheme("Token"))
        .build());
    // the schemes fetch their own tokens: these credentials only let the remote's challenges be answered
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    credentialsProvider.setCredentials(new AuthScope(remoteUrl.getHost(), remoteUrl.getPort()),
        new UsernamePasswordCredentials("docker", ""));
    setCredentialsProvider(credentialsProvider);
    setRequestConfig(RequestConfig.custom().setTargetPreferredAuthSchemes(Arrays.asList("Bearer", "Token")).build());
  }

  protected abstract String retrieveToken() throws AuthenticationException;

  protected abstract String retrieveBearerToken(String realm, String service, String scope)
      throws AuthenticationException;

  /**
   * Answers a challenge of its scheme with the scheme and a token.
   */
  private class TokenScheme
      extends RFC2617Scheme
  {
    private final String name;

    TokenScheme(final String name) {
      super(StandardCharsets.UTF_8);
      this.name = name;
    }

    @Override
    public String getSchemeName() {
      return name;
    }

    @Override
    public boolean isConnectionBased() {
      return false;
    }

    @Override
    public boolean isComplete() {
      return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Header authenticate(final Credentials credentials, final HttpRequest request)
        throws AuthenticationException
    {
      String token = "Bearer".equals(name)
          ? retrieveBearerToken(getParameter("realm"), getParameter("service"), getParameter("scope"))
          : retrieveToken();
      return new BasicHeader("Authorization", name + " " + token);
    }
  }
}
