// Stand-in for the host's orient storage transaction: changes are kept in the transaction until commit.
package org.sonatype.nexus.repository.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.google.common.collect.Iterables;
import com.google.common.io.ByteStreams;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.entity.EntityHelper;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.transaction.Transaction;

/**
 * A transaction on one repository's storage. Finds return copies: an edit is stored when the entity is saved,
 * is seen by this transaction at once and by others after commit. Rollback drops the changes and the blobs
 * written in the transaction. Where clauses are conjunctions of {@code <path> = :param} and
 * {@code <path> IS NOT NULL}.
 */
public class StorageTx
    implements Transaction
{
  private static final Pattern EQUALS = Pattern.compile("([\\w.]+)\\s*=\\s*:(\\w+)");

  private static final Pattern NOT_NULL = Pattern.compile("(?i)([\\w.]+)\\s+IS\\s+NOT\\s+NULL");

  private static final Pattern DISTINCT = Pattern.compile(
      "(?i)SELECT DISTINCT\\((\\w+)\\) AS (\\w+) FROM (asset|component) WHERE (.+) ORDER BY \\1");

  private final StorageFacet facet;

  // changed entities by id; null marks a deleted one
  private final Map<EntityId, MetadataNode<?>> changes = new LinkedHashMap<>();

  private final List<BlobId> writtenBlobs = new ArrayList<>();

  private final List<BlobId> droppedBlobs = new ArrayList<>();

  private boolean active;

  StorageTx(final StorageFacet facet) {
    this.facet = facet;
  }

  @Override
  public void begin() {
    active = true;
  }

  @Override
  public void commit() {
    synchronized (facet.entities) {
      changes.forEach((id, node) -> {
        if (node == null) {
          facet.entities.remove(id);
        }
        else {
          facet.entities.put(id, node);
        }
      });
    }
    droppedBlobs.forEach(id -> facet.blobStore().delete(id, "Replaced or deleted"));
    end();
  }

  @Override
  public void rollback() {
    writtenBlobs.forEach(id -> facet.blobStore().delete(id, "Rolled back"));
    end();
  }

  private void end() {
    changes.clear();
    writtenBlobs.clear();
    droppedBlobs.clear();
    active = false;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public void close() {
    if (active) {
      rollback();
    }
  }

  /**
   * The database handle entity adapters read through: this transaction.
   */
  public StorageTx getDb() {
    return this;
  }

  public Bucket findBucket(final Repository repository) {
    if (repository != facet.repository()) {
      throw new IllegalArgumentException("Not this transaction's repository: " + repository);
    }
    return facet.bucket();
  }

  public Asset createAsset(final Bucket bucket, final Format format) {
    return new Asset().bucketId(bucket.getEntityId()).format(format.getValue());
  }

  public Asset createAsset(final Bucket bucket, final Component component) {
    return new Asset().bucketId(bucket.getEntityId()).format(component.format())
        .componentId(EntityHelper.id(component));
  }

  public Component createComponent(final Bucket bucket, final Format format) {
    return new Component().bucketId(bucket.getEntityId()).format(format.getValue());
  }

  public void saveAsset(final Asset asset) {
    save(asset);
  }

  public void saveComponent(final Component component) {
    save(component);
  }

  private void save(final MetadataNode<?> node) {
    if (node.getEntityId() == null) {
      node.setEntityId(StorageFacet.newId());
    }
    changes.put(node.getEntityId(), node.copy());
  }

  public void deleteAsset(final Asset asset) {
    changes.put(EntityHelper.id(asset), null);
    if (asset.blobRef() != null) {
      droppedBlobs.add(asset.blobRef().getBlobId());
    }
  }

  /**
   * Deletes the component with its assets.
   */
  public void deleteComponent(final Component component) {
    browseAssets(component).forEach(this::deleteAsset);
    changes.put(EntityHelper.id(component), null);
  }

  @Nullable
  public Asset findAsset(final EntityId id) {
    return find(Asset.class, n -> n.getEntityId().equals(id)).findFirst().orElse(null);
  }

  @Nullable
  public Component findComponent(@Nullable final EntityId id) {
    return find(Component.class, n -> n.getEntityId().equals(id)).findFirst().orElse(null);
  }

  @Nullable
  public Asset findAssetWithProperty(final String property, final Object value, final Bucket bucket) {
    return find(Asset.class, n -> n.bucketId().equals(bucket.getEntityId()) && same(property(n, property), value))
        .findFirst().orElse(null);
  }

  public Iterable<Asset> browseAssets(final Component component) {
    EntityId componentId = EntityHelper.id(component);
    return find(Asset.class, n -> componentId.equals(((Asset) n).componentId())).collect(Collectors.toList());
  }

  public Iterable<Asset> findAssets(final String whereClause,
                                    final Map<String, Object> parameters,
                                    final Iterable<Repository> repositories,
                                    @Nullable final String querySuffix)
  {
    // A non-null query suffix throws here, whereas the host's transaction appends the suffix to
    // the OrientDB query it runs.
    if (querySuffix != null) {
      throw new IllegalArgumentException("Unsupported query suffix: " + querySuffix);
    }
    if (!Iterables.contains(repositories, facet.repository())) {
      return new ArrayList<>();
    }
    return find(Asset.class, where(whereClause, parameters)).collect(Collectors.toList());
  }

  public Iterable<Component> findComponents(final Query query, final Iterable<Repository> repositories) {
    if (!Iterables.contains(repositories, facet.repository())) {
      return new ArrayList<>();
    }
    return find(Component.class, where(query.getWhere(), query.getParameters())).collect(Collectors.toList());
  }

  /**
   * Runs {@code SELECT DISTINCT(field) AS alias FROM asset|component WHERE ... ORDER BY field}.
   */
  public Iterable<Document> browse(final String sql, final Map<String, Object> parameters) {
    // Only this SELECT DISTINCT form is accepted, and its rows come back as this stub's Document.
    // The host's transaction runs any OrientDB SQL it is given and returns OrientDB documents.
    Matcher m = DISTINCT.matcher(sql.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("Unsupported query: " + sql);
    }
    String field = m.group(1);
    String alias = m.group(2);
    Class<? extends MetadataNode<?>> type = m.group(3).equalsIgnoreCase("asset") ? Asset.class : Component.class;
    return find(type, where(m.group(4), parameters))
        .map(n -> property(n, field)).filter(Objects::nonNull).map(String::valueOf).distinct().sorted()
        .map(value -> new Document(alias, value)).collect(Collectors.toList());
  }

  public Blob requireBlob(final BlobRef blobRef) {
    Blob blob = facet.blobStore().get(blobRef.getBlobId());
    if (blob == null) {
      throw new IllegalStateException("Blob not found: " + blobRef);
    }
    return blob;
  }

  /**
   * Writes the content to the blob store as the asset's blob, with its size, content type and the checksums
   * of the algorithms, after the write policy allows it. The asset is stored when it is saved.
   */
  public void setBlob(final Asset asset,
                      final InputStreamSupplier content,
                      final Iterable<HashAlgorithm> hashAlgorithms,
                      @Nullable final String contentType) throws IOException
  {
    facet.writePolicy(asset).checkWrite(facet.repository().getName(), asset.name(), asset.blobRef() != null);
    byte[] bytes;
    try (InputStream in = content.get()) {
      bytes = ByteStreams.toByteArray(in);
    }
    Map<String, String> headers = new HashMap<>();
    headers.put(BlobStore.BLOB_NAME_HEADER, asset.name());
    headers.put(BlobStore.REPO_NAME_HEADER, facet.repository().getName());
    if (contentType != null) {
      headers.put(BlobStore.CONTENT_TYPE_HEADER, contentType);
    }
    Blob blob = facet.blobStore().create(new ByteArrayInputStream(bytes), headers);
    writtenBlobs.add(blob.getId());
    if (asset.blobRef() != null) {
      droppedBlobs.add(asset.blobRef().getBlobId());
    }
    asset.blobRef(new BlobRef(facet.blobStore().getName(), blob.getId()));
    asset.size((long) bytes.length);
    asset.contentType(contentType);
    for (HashAlgorithm algorithm : hashAlgorithms) {
      asset.attributes().child("checksum").set(algorithm.name(), algorithm.function().hashBytes(bytes).toString());
    }
  }

  /**
   * Copies of this transaction's view of the entities of the type that match.
   */
  private <T extends MetadataNode<?>> Stream<T> find(final Class<T> type, final Predicate<MetadataNode<?>> filter) {
    Map<EntityId, MetadataNode<?>> view;
    synchronized (facet.entities) {
      view = new LinkedHashMap<>(facet.entities);
    }
    changes.forEach((id, node) -> {
      if (node == null) {
        view.remove(id);
      }
      else {
        view.put(id, node);
      }
    });
    return view.values().stream().filter(type::isInstance).filter(filter).map(n -> type.cast(n.copy()));
  }

  private static Predicate<MetadataNode<?>> where(final String whereClause, final Map<String, Object> parameters) {
    Predicate<MetadataNode<?>> predicate = n -> true;
    for (String clause : whereClause.trim().split("(?i)\\s+AND\\s+")) {
      Matcher equals = EQUALS.matcher(clause.trim());
      Matcher notNull = NOT_NULL.matcher(clause.trim());
      if (equals.matches() && parameters.containsKey(equals.group(2))) {
        Object value = parameters.get(equals.group(2));
        predicate = predicate.and(n -> same(property(n, equals.group(1)), value));
      }
      else if (notNull.matches()) {
        predicate = predicate.and(n -> property(n, notNull.group(1)) != null);
      }
      else {
        // Only AND-joined equalities against a bound parameter and IS NOT NULL tests are
        // understood. Any other clause throws here, such as OR, LIKE, a literal value or an
        // unbound parameter, unlike OrientDB SQL.
        throw new IllegalArgumentException("Unsupported where clause: " + clause);
      }
    }
    return predicate;
  }

  @Nullable
  private static Object property(final MetadataNode<?> node, final String path) {
    switch (path) {
      case "name":
        return node.name();
      case "format":
        return node.format();
      case "bucket":
        return node.bucketId();
      case "component":
        return node instanceof Asset ? ((Asset) node).componentId() : null;
      case "group":
        return node instanceof Component ? ((Component) node).group() : null;
      case "version":
        return node instanceof Component ? ((Component) node).version() : null;
      default:
        if (!path.startsWith("attributes.")) {
          // A property outside the fixed set and the attributes tree throws here. In OrientDB, a
          // field that a record lacks evaluates to null instead.
          throw new IllegalArgumentException("Unsupported property: " + path);
        }
        Object value = node.attributes().backing();
        for (String key : path.substring("attributes.".length()).split("\\.")) {
          value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }
  }

  private static boolean same(@Nullable final Object actual, @Nullable final Object expected) {
    if (actual instanceof EntityId || expected instanceof EntityId) {
      return actual != null && expected != null && actual.toString().equals(expected.toString());
    }
    return Objects.equals(actual, expected);
  }

  /**
   * A row of a {@link #browse} result.
   */
  public static class Document
  {
    private final Map<String, Object> fields = new HashMap<>();

    Document(final String field, final Object value) {
      fields.put(field, value);
    }

    public <T> T field(final String name, final Class<T> type) {
      return type.cast(fields.get(name));
    }
  }
}
