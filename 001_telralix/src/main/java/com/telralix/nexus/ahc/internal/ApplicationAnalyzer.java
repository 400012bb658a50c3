/*
 * Runs application analyses on an executor that exists only between start and stop. Each request's
 * content is copied to a temporary file, turned into a scan file by the scan factory, and then
 * passed with that scan file to the subclass's submitter function. Both temporary files are
 * deleted whichever way the task ends. Callers get a Future holding the submitter's result, or an
 * exception if any step failed.
 */
package com.telralix.nexus.ahc.internal;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiFunction;

import javax.inject.Inject;

import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;

import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;

/**
 * Base class for offloading work to a background thread, used for analyzing applications.
 */
public abstract class ApplicationAnalyzer<T extends ApplicationAnalysisRequest, R>
    extends StateGuardLifecycleSupport
{
  protected final ScanFactory scanFactory;

  /**
   * Created in doStart and cleared in doStop, so it only exists while the component is started;
   * the guard on analyzeApplication limits calls to that state.
   */
  protected ExecutorService executor;

  private final ExecutorServiceFactory executorServiceFactory;

  @Inject
  public ApplicationAnalyzer(final ScanFactory scanFactory,
                             final ExecutorServiceFactory executorServiceFactory)
  {
    this.scanFactory = scanFactory;
    this.executorServiceFactory = executorServiceFactory;
  }

  @Override
  protected void doStart() throws Exception {
    executor = executorServiceFactory.newExecutorService();
  }

  @Override
  protected void doStop() throws Exception {
    // shutdownNow interrupts running analyses and does not run queued ones.
    executor.shutdownNow();
    executor = null;
  }

  /**
   * Submits an application for analysis in the background.
   */
  @Guarded(by = STARTED)
  public Future<R> analyzeApplication(final T request) {
    try {
      return executor.submit(() -> runAnalysis(request));
    }
    catch (RejectedExecutionException e) {
      throw new IllegalStateException("The maximum number of pending application analyses has been reached, please retry in a few minutes", e);
    }
  }

  private File scan(final T request) throws IOException {
    // determine extension we need to use
    String filename = request.getApplicationFilename();
    // Keeps only the last path segment, so "dir/app.zip" becomes "app.zip".
    filename = filename.substring(filename.lastIndexOf('/') + 1); // ensure we don't have subdirs

    // Takes everything after the first dot, so "app.zip.asc" gives "zip.asc" and the temporary
    // file keeps the whole compound extension.
    String ext = filename.substring(filename.indexOf('.') + 1); // use all extensions, for example "zip.asc"

    // create temporary local file, usually some jar or zip file
    Path tmpFile = Files.createTempFile("ahc-", "." + ext);
    try {
      // copy content to temporary file
      try (InputStream input = request.getApplicationFile().get()) {
        try (OutputStream output = Files.newOutputStream(tmpFile)) {
          ByteStreams.copy(input, output);
        }
      }

      return scanFactory.scan(
          tmpFile.toFile(), filename, Optional.ofNullable(request.getReportLabel()).orElse(filename),
          request.getReportPassword(), request.getProprietaryPackages());
    }
    finally {
      // Removes only the copied upload; the scan file made by the factory is returned to
      // runAnalysis, which deletes it later.
      if (!tmpFile.toFile().delete()) {
        log.warn("Failed to delete temporary file for application {}: {}", request.getApplicationFilename(),
            tmpFile);
      }
    }
  }

  protected R runAnalysis(final T request) {
    File scanFile = null;
    try {
      log.info("Preparing application {} for analysis", request.getApplicationFilename());
      scanFile = scan(request);

      // From here on the scan file exists, and the finally block deletes it whether the submitter
      // returns or throws.
      R response = submitter().apply(request, scanFile);
      log.info("Submitted application {} for analysis", request.getApplicationFilename());
      return response;
    }
    catch (Exception e) {
      log.error("Failed to analyze application {}", request.getApplicationFilename(), e);
      throw new RuntimeException(e.getMessage());
    }
    finally {
      // always cleanup temporary files once we have completed analysis
      if (scanFile != null && !scanFile.delete()) {
        log.warn("Failed to delete temporary scan file for application {}: {}", request.getApplicationFilename(),
            scanFile);
      }
    }
  }

  /**
   * Supplies the step that sends a request's scan file and builds the result; runAnalysis calls it
   * once per analysis, on the executor thread.
   */
  protected abstract BiFunction<T, File, R> submitter();
}
