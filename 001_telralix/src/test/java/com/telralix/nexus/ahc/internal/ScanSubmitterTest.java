/*
 * Checks that when the analysis server refuses a submitted scan, the submitter throws an
 * HttpResponseException carrying the server's status code and its answer as the reason phrase.
 */
package com.telralix.nexus.ahc.internal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.client.HttpResponseException;
import org.apache.http.impl.client.HttpClients;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.sonatype.nexus.common.node.NodeAccess;
import servers.AnalysisServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class ScanSubmitterTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void refusedScanGivesTheStatusAndBody() throws Exception {
    // The file is named like a gzipped scan but holds plain XML, so the refusal has to come from
    // its content, not its name.
    File notGzipped = temp.newFile("scan.xml.gz");
    Files.write(notGzipped.toPath(), "<scan/>".getBytes(StandardCharsets.UTF_8));
    // Try-with-resources closes the server even when an assertion fails.
    try (AnalysisServer server = new AnalysisServer(temp.newFolder().toPath(), 0)) {
      ScanSubmitter submitter = new ScanSubmitter(server.getBaseUrl(), HttpClients::createDefault, new NodeAccess());

      HttpResponseException e = assertThrows(HttpResponseException.class,
          () -> submitter.submit(notGzipped, "alice@example.com"));
      assertEquals(400, e.getStatusCode());
      assertEquals("Not a gzipped scan", e.getReasonPhrase());
    }
  }
}
