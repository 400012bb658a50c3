// Stand-in for the host's HTTP client facet: an Apache HttpClient for the repository's remote, and a basic
// authentication header from the credentials configured in the httpclient section (username, password).
package org.sonatype.nexus.repository.httpclient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;

/**
 * The repository's HTTP client.
 */
public class HttpClientFacet
    extends FacetSupport
{
  private CloseableHttpClient httpClient;

  private String username;

  private String password;

  @Override
  protected void doConfigure(final Configuration configuration) throws IOException {
    NestedAttributesMap section = configuration.attributes("httpclient");
    username = section.get("username", String.class);
    password = section.get("password", String.class);
    if (httpClient != null) {
      httpClient.close();
    }
    httpClient = HttpClients.custom().disableCookieManagement().build();
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * {@code Authorization: Basic ...} of the configured credentials, or null when none are.
   */
  @Nullable
  public Header createBasicAuthHeader() {
    if (username == null) {
      return null;
    }
    String credentials = username + ":" + (password == null ? "" : password);
    return new BasicHeader("Authorization",
        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
  }
}
