/*
 * Checks the AHC analyzer's executor life cycle, and checks that an analysis whose scan cannot be
 * submitted fails its future. The requests use input streams built in code.
 */
package com.telralix.nexus.ahc.internal;

import java.io.ByteArrayInputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.telralix.nexus.ahc.internal.ahc.AhcApplicationAnalysisRequest;
import com.telralix.nexus.ahc.internal.ahc.AhcApplicationAnalyzer;
import org.apache.http.impl.client.HttpClients;
import org.junit.Test;
import org.sonatype.nexus.common.node.NodeAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ApplicationAnalyzerTest
{
  @Test
  public void eachStartHasAnExecutorThatRefusesWhenFullUntilStopped() throws Exception {
    CountDownLatch never = new CountDownLatch(1);
    // The stream supplier blocks on a latch that is never counted down and turns an interrupt into
    // an InterruptedIOException, so each task holds its slot until it is interrupted.
    AhcApplicationAnalysisRequest blocked = new AhcApplicationAnalysisRequest("app.jar", () -> {
      try {
        never.await();
      }
      catch (InterruptedException e) {
        throw new InterruptedIOException();
      }
      return new ByteArrayInputStream(new byte[0]);
    }, "alice@example.com", "pw", null, null);
    AhcApplicationAnalyzer analyzer = new AhcApplicationAnalyzer(new ScanFactory(),
        new ScanSubmitter("unused", HttpClients::createDefault, new NodeAccess()), new ExecutorServiceFactory());

    analyzer.start();
    // Kept to compare with the executor that the next start makes.
    ExecutorService first = analyzer.executor;
    IllegalStateException full = null;
    // Two busy threads and a queue of 50 hold 52 blocked tasks; the bound of 1000 leaves ample
    // room for the refusal, which ends the loop.
    for (int i = 0; i < 1000 && full == null; i++) {
      try {
        analyzer.analyzeApplication(blocked);
      }
      catch (IllegalStateException e) {
        full = e;
      }
    }
    assertNotNull(full);
    assertEquals("The maximum number of pending application analyses has been reached, please retry in a few minutes",
        full.getMessage());

    analyzer.stop();
    // The latch never opens, so the tasks can end only by interruption, and termination within ten
    // seconds depends on stop interrupting them.
    assertTrue(first.awaitTermination(10, TimeUnit.SECONDS));
    analyzer.start();
    // Each start makes a new executor instead of reusing the stopped one.
    assertNotSame(first, analyzer.executor);
    assertFalse(analyzer.executor.isShutdown());
    analyzer.stop();
  }

  @Test
  public void analysisWhoseScanIsNotSubmittedFails() throws Exception {
    int closedPort;
    // Binding port 0 and then closing the socket leaves a port with no listener.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closedPort = closed.getLocalPort();
    }
    AhcApplicationAnalyzer analyzer = new AhcApplicationAnalyzer(new ScanFactory(), new ScanSubmitter(
        "http://127.0.0.1:" + closedPort + "/", HttpClients::createDefault, new NodeAccess()), new ExecutorServiceFactory());
    analyzer.start();
    Future<Boolean> submitted = analyzer.analyzeApplication(new AhcApplicationAnalysisRequest("app.txt",
        () -> new ByteArrayInputStream(new byte[]{'a'}), "alice@example.com", "pw", null, null));
    // The failed submission surfaces through the future as an ExecutionException, not from
    // analyzeApplication itself.
    assertThrows(ExecutionException.class, submitted::get);
    analyzer.stop();
  }
}
