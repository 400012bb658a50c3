// Stand-in for the bearer-token server of a V2 registry's token authentication: a loopback HTTP server that signs
// JWTs (ES256) with a key and self-signed certificate that openssl makes at start. The certificate is the
// registry's rootcertbundle and rides in each token's x5c header.
package servers;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import javax.annotation.Nullable;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers {@code GET /token?service=<service>&scope=<type>:<name>:<actions>...} with
 * {@code {"token": <JWT>, "access_token": <JWT>, ...}} granting the scopes asked for, to the audience of the
 * service, from the issuer given. With credentials ({@code user:password}) it asks for them as basic
 * authentication and answers 401 without them.
 * <p>
 * Usage: {@code TokenServer <folder> <issuer> [user:password]}; the folder receives {@code key.pem} and
 * {@code cert.pem}.
 */
public class TokenServer
    implements Closeable
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final Base64.Encoder BASE64_URL = Base64.getUrlEncoder().withoutPadding();

  private final String issuer;

  private final String credentials;

  private final Path certificate;

  private final PrivateKey key;

  private final String x5c;

  private final HttpServer server;

  public TokenServer(final Path folder, final String issuer, @Nullable final String credentials)
      throws IOException, InterruptedException, GeneralSecurityException
  {
    this.issuer = issuer;
    this.credentials = credentials;
    Files.createDirectories(folder);
    certificate = folder.resolve("cert.pem");
    Path keyFile = folder.resolve("key.pem");
    Process openssl = new ProcessBuilder("openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
        "ec_paramgen_curve:prime256v1", "-nodes", "-days", "2", "-subj", "/CN=" + issuer, "-keyout",
        keyFile.toString(), "-out", certificate.toString()).redirectErrorStream(true)
        .redirectOutput(folder.resolve("openssl.log").toFile()).start();
    if (openssl.waitFor() != 0) {
      throw new IOException("openssl failed, see " + folder.resolve("openssl.log"));
    }
    key = KeyFactory.getInstance("EC")
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem(keyFile))));
    x5c = pem(certificate);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/token", this::token);
    server.start();
  }

  public static void main(final String[] args) throws Exception {
    TokenServer server = new TokenServer(Paths.get(args[0]), args[1], args.length > 2 ? args[2] : null);
    System.out.println("realm " + server.getRealm() + ", rootcertbundle " + server.getCertificate());
  }

  public String getRealm() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
  }

  public Path getCertificate() {
    return certificate;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private static String pem(final Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
  }

  private void token(final HttpExchange exchange) throws IOException {
    try {
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (credentials != null && !("Basic " + Base64.getEncoder()
          .encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).equals(authorization)) {
        exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + issuer + "\"");
        answer(exchange, 401, "{\"details\":\"credentials required\"}");
        return;
      }
      long now = Instant.now().getEpochSecond();
      ObjectNode claims = MAPPER.createObjectNode().put("iss", issuer)
          .put("sub", credentials == null ? "" : credentials.split(":")[0]).put("jti", UUID.randomUUID().toString())
          .put("iat", now).put("nbf", now - 10).put("exp", now + 300);
      ArrayNode access = claims.putArray("access");
      String query = exchange.getRequestURI().getRawQuery();
      // Every scope asked for is granted with all its actions and no access check, unlike a token
      // server of the Docker registry token scheme, which may grant fewer actions than were
      // requested.
      for (String parameter : query == null ? new String[0] : query.split("&")) {
        String[] pair = parameter.split("=", 2);
        String value = URLDecoder.decode(pair.length > 1 ? pair[1] : "", "UTF-8");
        if ("service".equals(pair[0])) {
          claims.put("aud", value);
        }
        else if ("scope".equals(pair[0])) {
          int first = value.indexOf(':');
          int last = value.lastIndexOf(':');
          ObjectNode grant = access.addObject().put("type", value.substring(0, first))
              .put("name", value.substring(first + 1, last));
          for (String action : value.substring(last + 1).split(",")) {
            grant.withArray("actions").add(action);
          }
        }
      }
      ObjectNode header = MAPPER.createObjectNode().put("typ", "JWT").put("alg", "ES256");
      header.putArray("x5c").add(x5c);
      String signingInput = BASE64_URL.encodeToString(MAPPER.writeValueAsBytes(header)) + "."
          + BASE64_URL.encodeToString(MAPPER.writeValueAsBytes(claims));
      Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
      signature.initSign(key);
      signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
      String token = signingInput + "." + BASE64_URL.encodeToString(signature.sign());
      // The token's lifetime is fixed at 300 seconds, and no refresh_token is returned even when
      // offline_token=true is asked for, where the token scheme answers that request with a
      // refresh token.
      answer(exchange, 200, MAPPER.createObjectNode().put("token", token).put("access_token", token)
          .put("expires_in", 300).put("issued_at", Instant.ofEpochSecond(now).toString()).toString());
    }
    catch (GeneralSecurityException | RuntimeException e) {
      answer(exchange, 500, MAPPER.createObjectNode().put("details", e.toString()).toString());
    }
  }

  private static void answer(final HttpExchange exchange, final int status, final String json) throws IOException {
    Exchanges.send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
  }
}
