/*
 * Uploads a finished scan file with an HTTP PUT to a remote service. The request is addressed by
 * the report email and tagged with client, integrator and node identifiers. Any status of 300 or
 * above becomes an HttpResponseException that carries the response body or, if the body cannot be
 * read, the reason phrase.
 */
package com.telralix.nexus.ahc.internal;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;

/**
 * Submits local scans to AHC service for analysis.
 */
@Named
@Singleton
public class ScanSubmitter
    extends ComponentSupport
{
  private static final ContentType GZIP_CONTENT_TYPE = ContentType.create("application/x-gzip");

  /**
   * Resolved from a configuration placeholder that has a built-in default; the constructor rejects
   * null.
   */
  private final String ahcBaseUrl;

  private final Provider<CloseableHttpClient> httpClientProvider;

  private final NodeAccess nodeAccess;

  @Inject
  public ScanSubmitter(final @Named("${nexus.ahc.url:-https://clm.telralix.com/}") String ahcBaseUrl,
                       final Provider<CloseableHttpClient> httpClientProvider,
                       final NodeAccess nodeAccess)
  {
    this.ahcBaseUrl = Preconditions.checkNotNull(ahcBaseUrl);
    log.debug("Using AHC service at {}", ahcBaseUrl);
    this.httpClientProvider = Preconditions.checkNotNull(httpClientProvider);
    this.nodeAccess = Preconditions.checkNotNull(nodeAccess);
  }

  public void submit(final File scanFile, final String reportEmail) throws IOException {
    // The client obtained from the provider is closed when this submission finishes.
    try (CloseableHttpClient httpClient = httpClientProvider.get()) {
      // Appends "rest/ahc/scan" and the email as path segments, then adds clientType=AHC,
      // integrator=NexusRepo and the node id as query parameters.
      URI uri = UriBuilder.fromUri(ahcBaseUrl)
          .path("rest/ahc/scan")
          .path(reportEmail)
          .queryParam("clientType", "AHC")
          .queryParam("integrator", "NexusRepo")
          .queryParam("instanceId", nodeAccess.getId())
          .build();

      log.debug("Submitting application hashes {} to {}", scanFile, uri);

      HttpPut put = new HttpPut(uri);
      // Streams the file as the request body with the application/x-gzip content type.
      put.setEntity(new FileEntity(scanFile, GZIP_CONTENT_TYPE));

      try (CloseableHttpResponse response = httpClient.execute(put)) {
        log.debug("AHC service responded with {}", response.getStatusLine());

        // Every status from 300 upward counts as a failure, redirects included.
        if (response.getStatusLine().getStatusCode() >= 300) {
          String msg;
          try {
            msg = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
          }
          catch (IOException ignored) {
            // An unreadable body falls back to the reason phrase below.
            msg = null;
          }

          if (msg == null) {
            msg = response.getStatusLine().getReasonPhrase();
          }
          throw new HttpResponseException(response.getStatusLine().getStatusCode(), msg);
        }
      }

      log.debug("Submitted application hashes {} to {}", scanFile, uri);
    }
  }
}
