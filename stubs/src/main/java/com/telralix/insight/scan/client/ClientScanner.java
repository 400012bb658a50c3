// Stand-in for the scanner library's client scanner: records the operating system and Java version.
package com.telralix.insight.scan.client;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import com.telralix.insight.scan.model.Scan;

/**
 * Adds facts about this machine to a scan; its IP address only when the property {@code ipAddresses} is true.
 */
public class ClientScanner
{
  public void scan(final ClientScanRequest request) throws IOException {
    Scan scan = request.getScan();
    Map<String, String> facts = scan.getClientInfo();
    for (String name : new String[]{"os.name", "os.version", "os.arch", "java.version"}) {
      facts.put(name, System.getProperty(name));
    }
    if ("true".equals(scan.getConfiguration().getProperty("ipAddresses"))) {
      facts.put("ipAddress", InetAddress.getLocalHost().getHostAddress());
    }
  }
}
