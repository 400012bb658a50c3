// Stand-in for the AHC service and the policy server: one HTTP server on 127.0.0.1 that keeps each uploaded
// scan in a folder and answers a policy evaluation with a receipt computed from the upload.
package servers;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.net.UrlEscapers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves {@code PUT /rest/ahc/scan/<email>} (keeps the scan under {@code ahc/<email>/}) and
 * {@code POST /rest/policy/<application id>?stage=<stage>} (keeps it under {@code iq/<application id>/} and
 * answers {@code {"scanId": <SHA-1 of the upload>, "reportUrl": <base>report/<application id>/<scan id>}}).
 * Uploads must be gzipped.
 * <p>
 * Usage: {@code AnalysisServer <folder> [port]} (a free port when none is given).
 */
public class AnalysisServer
    implements Closeable
{
  private final Path folder;

  private final HttpServer server;

  private final String baseUrl;

  private final BlockingQueue<Path> ahcScans = new LinkedBlockingQueue<>();

  public AnalysisServer(final Path folder, final int port) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/rest/ahc/scan/", exchange -> handle(exchange, "PUT", this::keepScan));
    server.createContext("/rest/policy/", exchange -> handle(exchange, "POST", this::evaluate));
    server.start();
    baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  public static void main(final String[] args) throws IOException {
    AnalysisServer server = new AnalysisServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
    System.out.println("Serving at " + server.getBaseUrl() + ", keeping scans in " + args[0]);
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  /**
   * @return where the next scan uploaded to the AHC service was kept, or null when none came in time
   */
  @Nullable
  public Path awaitScan(final long timeoutSeconds) throws InterruptedException {
    return ahcScans.poll(timeoutSeconds, TimeUnit.SECONDS);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void keepScan(final HttpExchange exchange, final String email, final byte[] scan) throws IOException {
    ahcScans.add(keep("ahc", email, sha1(scan), scan));
    reply(exchange, 204, null);
  }

  private void evaluate(final HttpExchange exchange, final String applicationId, final byte[] scan)
      throws IOException
  {
    String query = exchange.getRequestURI().getQuery();
    if (query == null || !query.startsWith("stage=")) {
      reply(exchange, 400, "Missing stage");
      return;
    }
    String scanId = sha1(scan);
    keep("iq", applicationId, scanId, scan);
    String reportUrl = baseUrl + "report/" + UrlEscapers.urlPathSegmentEscaper().escape(applicationId) + "/" + scanId;
    reply(exchange, 200,
        new ObjectMapper().writeValueAsString(ImmutableMap.of("scanId", scanId, "reportUrl", reportUrl)));
  }

  private Path keep(final String service, final String owner, final String name, final byte[] scan) throws IOException {
    Path dir = Files.createDirectories(folder.resolve(service).resolve(owner.replaceAll("[^\\w@.+-]", "_")));
    return Files.write(dir.resolve(name + ".xml.gz"), scan);
  }

  private static void handle(final HttpExchange exchange, final String method, final Handler handler)
      throws IOException
  {
    try {
      byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
      String segment = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
      if (!method.equals(exchange.getRequestMethod())) {
        reply(exchange, 405, "Method not allowed");
      }
      else if (segment.isEmpty() || segment.contains("/") || segment.startsWith(".")) {
        reply(exchange, 404, "Not found");
      }
      else if (body.length < 2 || body[0] != 0x1f || body[1] != (byte) 0x8b) {
        reply(exchange, 400, "Not a gzipped scan");
      }
      else {
        handler.handle(exchange, segment, body);
      }
    }
    finally {
      exchange.close();
    }
  }

  private static void reply(final HttpExchange exchange, final int status, @Nullable final String body)
      throws IOException
  {
    if (body == null) {
      exchange.sendResponseHeaders(status, -1);
      return;
    }
    Exchanges.send(exchange, status, status == 200 ? "application/json" : "text/plain",
        body.getBytes(StandardCharsets.UTF_8));
  }

  private static String sha1(final byte[] bytes) {
    try {
      return BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("SHA-1").digest(bytes));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private interface Handler
  {
    void handle(HttpExchange exchange, String segment, byte[] body) throws IOException;
  }
}
