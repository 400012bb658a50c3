// Stand-in for the policy-server client: uploads a scan for evaluation over HTTP and reads back the receipt.
package com.telralix.insight.rm.rest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;
import com.google.common.net.UrlEscapers;
import com.telralix.clm.dto.model.ScanReceipt;

/**
 * A client of one policy server. A scan is sent as {@code POST <server>/rest/policy/<application id>?stage=<stage>}
 * and the server answers with the receipt as JSON ({@code scanId}, {@code reportUrl}).
 */
public class RestClient
{
  private final String serverUrl;

  RestClient(final String serverUrl) {
    this.serverUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
  }

  public Scan forApplicationScan(final String applicationId, final File scanFile) {
    return stage -> evaluate(applicationId, scanFile, stage);
  }

  private ScanReceipt evaluate(final String applicationId, final File scanFile, final Stage stage) throws IOException {
    URL url = new URL(serverUrl + "rest/policy/" + UrlEscapers.urlPathSegmentEscaper().escape(applicationId)
        + "?stage=" + stage.name());
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-gzip");
      connection.setDoOutput(true);
      connection.setFixedLengthStreamingMode(scanFile.length());
      try (OutputStream out = connection.getOutputStream()) {
        Files.copy(scanFile.toPath(), out);
      }
      int status = connection.getResponseCode();
      if (status >= 300) {
        InputStream error = connection.getErrorStream();
        String body = error == null ? "" : new String(ByteStreams.toByteArray(error), StandardCharsets.UTF_8);
        throw new IOException("Policy evaluation failed with status " + status + ": " + body);
      }
      try (InputStream in = connection.getInputStream()) {
        JsonNode receipt = new ObjectMapper().readTree(in);
        return new ScanReceipt(receipt.path("scanId").asText(), receipt.path("reportUrl").asText());
      }
    }
    finally {
      connection.disconnect();
    }
  }

  /**
   * A scan of an application, ready for evaluation.
   */
  public interface Scan
  {
    ScanReceipt evaluatePoliciesWithReportId(Stage stage) throws IOException;
  }
}
