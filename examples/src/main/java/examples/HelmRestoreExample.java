package examples;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import com.google.common.collect.ImmutableMap;
import com.telralix.nexus.blobstore.restore.helm.internal.HelmRestoreBlobData;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.RestoreBlobData;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * Stores a chart file as a blob of a helm repository, then builds both forms of the helm restore data from
 * it, as the host's restore does, and prints what they hold.
 * <p>
 * Usage: {@code HelmRestoreExample <chart file>}
 */
public class HelmRestoreExample
{
  public static void main(final String[] args) throws Exception {
    Path chart = Paths.get(args[0]);
    RepositoryManager repositoryManager = new RepositoryManager();
    new RepositoryBuilder("helm-hosted", "helm").build(repositoryManager);
    BlobStore blobStore = new BlobStore("default");
    Blob blob;
    try (InputStream in = Files.newInputStream(chart)) {
      blob = blobStore.create(in, ImmutableMap.of(BlobStore.BLOB_NAME_HEADER, chart.getFileName().toString(),
          BlobStore.REPO_NAME_HEADER, "helm-hosted"));
    }
    Properties properties = new Properties();
    blob.getHeaders().forEach((key, value) -> properties.setProperty("@" + key, value));

    RestoreBlobData data = new HelmRestoreBlobData(blob, properties, blobStore, repositoryManager);
    print("restore data", data);
    print("orient restore data",
        new com.telralix.nexus.blobstore.restore.helm.internal.orient.HelmRestoreBlobData(data).getBlobData());
  }

  private static void print(final String form, final RestoreBlobData data) {
    System.out.printf("%s: blob %s, repository %s, %d bytes%n", form, data.getBlobName(), data.getRepository(),
        data.getBlob().getMetrics().getContentSize());
  }
}
