// Stand-in for the host's stored metadata base class (orient storage).
package org.sonatype.nexus.repository.storage;

import java.util.LinkedHashMap;

import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.entity.AbstractEntity;
import org.sonatype.nexus.common.entity.EntityId;

/**
 * A named entity in a bucket, with attributes whose child under the format name are its format attributes.
 */
public abstract class MetadataNode<T extends MetadataNode<T>>
    extends AbstractEntity
{
  private EntityId bucketId;

  private String name;

  private String format;

  private NestedAttributesMap attributes = new NestedAttributesMap("attributes", new LinkedHashMap<>());

  EntityId bucketId() {
    return bucketId;
  }

  @SuppressWarnings("unchecked")
  T bucketId(final EntityId bucketId) {
    this.bucketId = bucketId;
    return (T) this;
  }

  public String name() {
    return name;
  }

  @SuppressWarnings("unchecked")
  public T name(final String name) {
    this.name = name;
    return (T) this;
  }

  public String format() {
    return format;
  }

  @SuppressWarnings("unchecked")
  T format(final String format) {
    this.format = format;
    return (T) this;
  }

  public NestedAttributesMap attributes() {
    return attributes;
  }

  public NestedAttributesMap formatAttributes() {
    return attributes.child(format);
  }

  /**
   * A deep copy, so that edits of the copy are stored only when it is saved.
   */
  abstract T copy();

  T copyInto(final T copy) {
    MetadataNode<T> node = copy;
    node.setEntityId(getEntityId());
    node.bucketId = bucketId;
    node.name = name;
    node.format = format;
    node.attributes = attributes.copy();
    return copy;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + name + ", " + getEntityId() + ", " + attributes + "}";
  }
}
