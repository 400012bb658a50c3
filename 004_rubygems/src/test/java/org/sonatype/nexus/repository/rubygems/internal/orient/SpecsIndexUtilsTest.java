/*
 * Tests SpecsIndexUtils on an Orient-backed rubygems repository. Adding and deleting gem
 * coordinates must keep the full, latest and prerelease specs indexes consistent, and deleting
 * from an empty repository must create no index assets. Each change runs in its own transaction
 * through inTx. Reads go through read, which also checks the stored content type and compares
 * entries as sets.
 */
package org.sonatype.nexus.repository.rubygems.internal.orient;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryBuilder;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rubygems.GemCoordinate;
import org.sonatype.nexus.repository.rubygems.RubygemsFile;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata.operation;

public class SpecsIndexUtilsTest
{
  /**
   * RAKE_12 and RAKE_13 share name and platform, so only the higher version may show in the latest
   * index.
   */
  private static final GemCoordinate RAKE_12 = new GemCoordinate("rake", "12.3.3", "ruby");

  private static final GemCoordinate RAKE_13 = new GemCoordinate("rake", "13.0.6", "ruby");

  /**
   * The rc version must land in the prerelease index only, never in the full or latest ones.
   */
  private static final GemCoordinate RAILS_RC = new GemCoordinate("rails", "7.1.0.rc1", "ruby");

  private Repository repository;

  @Test
  public void addAndDeleteKeepTheThreeIndexesRight() throws Exception {
    repository = new RepositoryBuilder("gems", "rubygems").orient().build(new RepositoryManager());
    // One transaction per gem, so each add sees the index as the previous add saved it.
    for (GemCoordinate gem : Arrays.asList(RAKE_12, RAKE_13, RAILS_RC)) {
      inTx(tx -> SpecsIndexUtils.addToSpecsIndex(tx, tx.findBucket(repository), repository, gem));
    }
    // With rake 12.3.3 and 13.0.6 added: the full index holds both releases, latest holds 13.0.6
    // only, and prerelease holds the rc only.
    assertEquals(entries(RAKE_12, RAKE_13), read(RubygemsFile.SPECS_4_8_GZ));
    assertEquals(entries(RAKE_13), read(RubygemsFile.LATEST_SPECS_4_8_GZ));
    assertEquals(entries(RAILS_RC), read(RubygemsFile.PRERELEASE_SPECS_4_8_GZ));

    inTx(tx -> SpecsIndexUtils.deleteFromSpecsIndex(tx, tx.findBucket(repository), repository, RAKE_13));
    inTx(tx -> SpecsIndexUtils.deleteFromSpecsIndex(tx, tx.findBucket(repository), repository, RAILS_RC));
    // After 13.0.6 is deleted, latest falls back to 12.3.3, so the latest index is recomputed
    // rather than simply losing the entry.
    assertEquals(entries(RAKE_12), read(RubygemsFile.SPECS_4_8_GZ));
    assertEquals(entries(RAKE_12), read(RubygemsFile.LATEST_SPECS_4_8_GZ));
    // read would throw on a null asset, so the emptied prerelease index must still exist as an
    // asset holding no entries.
    assertEquals(entries(), read(RubygemsFile.PRERELEASE_SPECS_4_8_GZ));
  }

  @Test
  public void deleteFromAMissingIndexCreatesNothing() throws Exception {
    repository = new RepositoryBuilder("gems", "rubygems").orient().build(new RepositoryManager());
    // Deleting when no index exists must leave findSpecsIndex returning null for both names, not
    // an empty asset.
    inTx(tx -> SpecsIndexUtils.deleteFromSpecsIndex(tx, tx.findBucket(repository), repository, RAKE_12));
    inTx(tx -> assertNull(SpecsIndexUtils.findSpecsIndex(tx, tx.findBucket(repository), RubygemsFile.SPECS_4_8_GZ)));
    inTx(tx -> assertNull(SpecsIndexUtils.findSpecsIndex(tx, tx.findBucket(repository), RubygemsFile.LATEST_SPECS_4_8_GZ)));
  }

  /**
   * Collects the entries into a set, so their stored order and any duplicates don't affect the
   * comparison.
   */
  private Set<Object> read(final String name) throws Exception {
    return operation.withDb(repository.facet(StorageFacet.class).txSupplier()).call(() -> {
      StorageTx tx = UnitOfWork.currentTx();
      Asset asset = SpecsIndexUtils.findSpecsIndex(tx, tx.findBucket(repository), name);
      assertEquals("application/x-gzip", asset.contentType());
      return new HashSet<>(SpecsIndexUtils.asSpecsIndex(tx, asset).getList());
    });
  }

  private static Set<Object> entries(final GemCoordinate... gems) {
    Set<Object> entries = new HashSet<>();
    // Each coordinate becomes its toList form, the shape getList returns.
    Arrays.stream(gems).forEach(gem -> entries.add(gem.toList()));
    return entries;
  }

  private interface TxWork
  {
    void run(StorageTx tx) throws Exception;
  }

  /**
   * withDb binds a unit of work to the repository's transaction supplier, and UnitOfWork.currentTx
   * hands that transaction to the work.
   */
  private void inTx(final TxWork work) throws Exception {
    operation.withDb(repository.facet(StorageFacet.class).txSupplier()).run(() -> work.run(UnitOfWork.currentTx()));
  }
}
