/*
 * Checks that the orient-package HelmRestoreBlobData hands back the very RestoreBlobData it wraps.
 * It also checks that this data reports the blob name, repository, blob store and blob size of a
 * blob created with name and repository headers.
 */
package com.telralix.nexus.blobstore.restore.helm.internal;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import com.google.common.collect.ImmutableMap;
import org.junit.Test;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class HelmRestoreBlobDataTest
{
  @Test
  public void bothFormsHoldTheBlobBeingRestored() throws Exception {
    RepositoryManager manager = new RepositoryManager();
    // Registered in the manager so the restore data can find "charts", the name given in the
    // blob's repository header.
    Repository repository = new RepositoryBuilder("charts", "helm").build(manager);
    BlobStore store = new BlobStore("default");
    Blob blob = store.create(new ByteArrayInputStream(new byte[]{1, 2, 3}),
        ImmutableMap.of(BlobStore.BLOB_NAME_HEADER, "demo-1.0.tgz", BlobStore.REPO_NAME_HEADER, "charts"));
    Properties properties = new Properties();
    // Each blob header is copied into the properties under its name prefixed with "@".
    blob.getHeaders().forEach((key, value) -> properties.setProperty("@" + key, value));

    RestoreBlobData data = new HelmRestoreBlobData(blob, properties, store, manager);
    // The wrapper is fully qualified because it shares its simple name with the class imported
    // above.
    RestoreBlobData wrapped = new com.telralix.nexus.blobstore.restore.helm.internal.orient.HelmRestoreBlobData(data)
        .getBlobData();

    assertSame(data, wrapped);
    assertEquals("demo-1.0.tgz", wrapped.getBlobName());
    assertSame(repository, wrapped.getRepository());
    assertSame(store, wrapped.getBlobStore());
    // Three bytes were written, so the content size is 3.
    assertEquals(3, wrapped.getBlob().getMetrics().getContentSize());
  }
}
