// Stand-in for the host's re-openable stream source.
package org.sonatype.nexus.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supplies a new stream over the same content on each call.
 */
@FunctionalInterface
public interface InputStreamSupplier
{
  InputStream get() throws IOException;
}
