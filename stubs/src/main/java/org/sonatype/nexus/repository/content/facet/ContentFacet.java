// Stand-in for the host's content facet: a repository's components, assets and blobs (datastore storage).
package org.sonatype.nexus.repository.content.facet;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;

/**
 * The content of a repository.
 */
public interface ContentFacet
    extends Facet
{
  FluentAssets assets();

  FluentComponents components();

  FluentBlobs blobs();
}
