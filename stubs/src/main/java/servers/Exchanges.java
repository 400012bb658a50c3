// Part of the server stand-ins: writes an answer to an HTTP exchange.
package servers;

import java.io.IOException;
import java.io.OutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Sends a status and a body of a content type.
 */
final class Exchanges
{
  private Exchanges() {
  }

  static void send(final HttpExchange exchange, final int status, final String type, final byte[] body)
      throws IOException
  {
    exchange.getResponseHeaders().add("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
