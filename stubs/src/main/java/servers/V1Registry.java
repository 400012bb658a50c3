// Stand-in for a V1 docker registry with its index: serves a folder's V1 files over loopback HTTP and hands out
// X-Docker-Token tokens with a repository's image index; its tag reads ask for such a token.
package servers;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves, from a folder holding {@code repositories/<name>/images} (the image index),
 * {@code repositories/<name>/tags/<tag>} (a layer id) and {@code images/<id>/json} and {@code images/<id>/layer}:
 * <ul>
 * <li>{@code GET /v1/repositories/<name>/images}, with a token in {@code X-Docker-Token} when the request asks
 * for one with {@code X-Docker-Token: true};</li>
 * <li>{@code GET /v1/repositories/<name>/tags} and {@code .../tags/<tag>}, only with
 * {@code Authorization: Token <a token of that repository>}, else 401 with a {@code Token} challenge;</li>
 * <li>{@code GET /v1/images/<id>/json}, {@code .../layer} and {@code .../ancestry} (the id and its parents');</li>
 * <li>{@code GET /v1/search?q=<text>}: the repositories whose name holds the text.</li>
 * </ul>
 * Usage: {@code V1Registry <folder>}
 */
public class V1Registry
    implements Closeable
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final Pattern IMAGES = Pattern.compile("/v1/repositories/(.+)/images");

  private static final Pattern TAGS = Pattern.compile("/v1/repositories/(.+?)/tags(?:/([^/]+))?");

  private static final Pattern IMAGE = Pattern.compile("/v1/images/(\\w+)/(json|layer|ancestry)");

  private final Path folder;

  private final Map<String, String> tokens = new ConcurrentHashMap<>();

  private final HttpServer server;

  public V1Registry(final Path folder) throws IOException {
    this.folder = folder;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/v1/", this::handle);
    server.start();
  }

  public static void main(final String[] args) throws IOException {
    System.out.println("Serving " + args[0] + " at " + new V1Registry(Paths.get(args[0])).getBaseUrl());
  }

  public String getBaseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void handle(final HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Matcher m;
    if ((m = IMAGES.matcher(path)).matches()) {
      if ("true".equals(exchange.getRequestHeaders().getFirst("X-Docker-Token"))) {
        // Tokens stay in memory for the server's life and never expire or get used up, whereas a
        // Docker index scopes and expires its tokens; each one here grants only read access to the
        // one repository it names.
        String token = "signature=" + UUID.randomUUID() + ",repository=\"" + m.group(1) + "\",access=read";
        tokens.put(token, m.group(1));
        exchange.getResponseHeaders().add("X-Docker-Token", token);
      }
      answer(exchange, folder.resolve("repositories/" + m.group(1) + "/images"));
    }
    else if ((m = TAGS.matcher(path)).matches()) {
      String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
      if (!m.group(1).equals(tokens.get(authorization.replaceFirst("^Token ", "")))) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Token");
        answer(exchange, 401, "{\"error\":\"token required\"}");
      }
      else if (m.group(2) != null) {
        answer(exchange, folder.resolve("repositories/" + m.group(1) + "/tags/" + m.group(2)), "\"%s\"");
      }
      else {
        Map<String, String> tags = new TreeMap<>();
        Path tagFolder = folder.resolve("repositories/" + m.group(1) + "/tags");
        try (Stream<Path> files = Files.isDirectory(tagFolder) ? Files.list(tagFolder) : Stream.empty()) {
          for (Path tag : files.collect(Collectors.toList())) {
            tags.put(tag.getFileName().toString(), read(tag));
          }
        }
        answer(exchange, tags.isEmpty() ? 404 : 200, MAPPER.writeValueAsString(tags));
      }
    }
    else if ((m = IMAGE.matcher(path)).matches() && !"ancestry".equals(m.group(2))) {
      answer(exchange, folder.resolve("images/" + m.group(1) + "/" + m.group(2)));
    }
    else if (m.matches()) {
      List<String> ancestry = new ArrayList<>();
      for (String id = m.group(1); id != null && Files.exists(folder.resolve("images/" + id + "/json")); ) {
        ancestry.add(id);
        id = MAPPER.readTree(folder.resolve("images/" + id + "/json").toFile()).path("parent").asText(null);
      }
      answer(exchange, ancestry.isEmpty() ? 404 : 200, MAPPER.writeValueAsString(ancestry));
    }
    else if ("/v1/search".equals(path)) {
      String query = exchange.getRequestURI().getQuery();
      String text = query == null ? "" : query.replaceFirst("^(?:.*&)?q=([^&]*).*$", "$1");
      ObjectNode result = MAPPER.createObjectNode().put("query", text);
      ArrayNode results = result.putArray("results");
      try (Stream<Path> names = Files.walk(folder.resolve("repositories"))) {
        // Each result has only a name and an empty description, and the answer has no paging
        // fields, where Docker Hub's V1 search also returns star counts and page numbers.
        names.filter(p -> p.endsWith("images")).map(p -> folder.resolve("repositories").relativize(p.getParent()))
            .map(String::valueOf).filter(name -> name.contains(text)).sorted()
            .forEach(name -> results.addObject().put("name", name).put("description", ""));
      }
      answer(exchange, 200, result.put("num_results", results.size()).toString());
    }
    else {
      answer(exchange, 404, "{\"error\":\"not found\"}");
    }
  }

  private static String read(final Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
  }

  private static void answer(final HttpExchange exchange, final Path file) throws IOException {
    answer(exchange, file, null);
  }

  private static void answer(final HttpExchange exchange, final Path file, final String format) throws IOException {
    if (!Files.isRegularFile(file)) {
      answer(exchange, 404, "{\"error\":\"not found\"}");
      return;
    }
    byte[] body = format == null ? Files.readAllBytes(file)
        : String.format(format, read(file)).getBytes(StandardCharsets.UTF_8);
    Exchanges.send(exchange, 200, file.endsWith("layer") ? "application/octet-stream" : "application/json", body);
  }

  private static void answer(final HttpExchange exchange, final int status, final String json) throws IOException {
    Exchanges.send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }
}
