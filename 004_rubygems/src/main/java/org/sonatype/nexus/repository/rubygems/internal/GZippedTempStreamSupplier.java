package org.sonatype.nexus.repository.rubygems.internal;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import com.google.common.io.ByteStreams;
import org.sonatype.nexus.common.io.InputStreamSupplier;

/**
 * Gzips a stream into a temporary file, whose content each {@link #get()} streams anew. The input is closed
 * once read, and {@link #close()} deletes the file.
 */
public class GZippedTempStreamSupplier
    implements InputStreamSupplier, Closeable
{
  private final Path path;

  public GZippedTempStreamSupplier(final InputStream input) throws IOException {
    path = Files.createTempFile("gzipped-", ".gz");
    try (InputStream in = input; OutputStream out = new GZIPOutputStream(Files.newOutputStream(path))) {
      ByteStreams.copy(in, out);
    }
    catch (IOException e) {
      Files.deleteIfExists(path);
      throw e;
    }
  }

  @Override
  public InputStream get() throws IOException {
    return Files.newInputStream(path);
  }

  @Override
  public void close() throws IOException {
    Files.deleteIfExists(path);
  }
}
