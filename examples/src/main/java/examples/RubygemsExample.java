/*
 * Builds specs indexes in an orient rubygems repository from gem coordinates on the command line,
 * and writes the results to a folder. Every index change and every read happens in one unit of
 * work, with additions first, then deletions, then a copy of each stored index. The Bundler
 * dependency list is built afterwards, outside that unit of work, from the same two lists, and
 * written in marshal form.
 */
package examples;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.RubygemsFile;
import org.sonatype.nexus.repository.rubygems.internal.orient.SpecsIndexUtils;
import org.sonatype.nexus.repository.rubygems.marshal.BundlerGem;
import org.sonatype.nexus.repository.rubygems.marshal.BundlerGems;
import org.sonatype.nexus.repository.rubygems.marshal.Marshal;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata.operation;

/**
 * Adds gems to the specs indexes of an in-memory rubygems repository, deletes those marked with a leading
 * "-", and writes the three index files and a Bundler dependencies file (the remaining gems) to a folder.
 * <p>
 * Usage: {@code RubygemsExample <folder> name:version:platform... -name:version:platform...}
 */
public class RubygemsExample
{
  public static void main(final String[] args) throws Exception {
    Path folder = Files.createDirectories(Paths.get(args[0]));
    Repository repository = new RepositoryBuilder("rubygems-hosted", "rubygems").orient()
        .build(new RepositoryManager());
    List<GemCoordinate> added = new ArrayList<>();
    List<GemCoordinate> deleted = new ArrayList<>();
    // Arguments from index 1 on are gems. The leading '-' is stripped before splitting, so
    // "-foo:1.0:ruby" becomes a deleted gem foo, version 1.0, platform ruby, and anything but
    // exactly three parts is rejected.
    for (int i = 1; i < args.length; i++) {
      String[] parts = args[i].replaceFirst("^-", "").split(":");
      if (parts.length != 3) {
        throw new IllegalArgumentException("Expected name:version:platform, got " + args[i]);
      }
      (args[i].startsWith("-") ? deleted : added).add(new GemCoordinate(parts[0], parts[1], parts[2]));
    }

    BundlerGems bundlerGems = new BundlerGems();
    // All deletions run after all additions, inside the same unit of work.
    operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      for (GemCoordinate gem : added) {
        SpecsIndexUtils.addToSpecsIndex(tx, tx.findBucket(repository), repository, gem);
      }
      for (GemCoordinate gem : deleted) {
        SpecsIndexUtils.deleteFromSpecsIndex(tx, tx.findBucket(repository), repository, gem);
      }
      for (String name : new String[]{RubygemsFile.SPECS_4_8_GZ, RubygemsFile.PRERELEASE_SPECS_4_8_GZ,
          RubygemsFile.LATEST_SPECS_4_8_GZ}) {
        Asset asset = SpecsIndexUtils.getSpecsIndex(tx, tx.findBucket(repository), repository, name);
        // An index asset that is new has no stored content and is skipped, so only indexes that
        // exist get a file.
        if (!asset.isNew()) {
          try (InputStream in = tx.requireBlob(asset.requireBlobRef()).getInputStream()) {
            // Files.copy without options throws FileAlreadyExistsException if the file exists, so
            // a second run into the same folder fails here.
            Files.copy(in, folder.resolve(name));
          }
          System.out.println(name + ": " + SpecsIndexUtils.asSpecsIndex(tx, asset));
        }
      }
    });
    // The Bundler list applies additions first, then removals, matching the order used for the
    // indexes.
    added.forEach(gem -> bundlerGems.add(new BundlerGem(gem)));
    deleted.forEach(gem -> bundlerGems.remove(new BundlerGem(gem)));
    // Files.write replaces any existing dependencies file.
    Files.write(folder.resolve("dependencies"), Marshal.dumpAsBytes(bundlerGems));
    System.out.println("dependencies: " + bundlerGems.getGems());
  }
}
