/*
 * Wraps a tree that ASM 6.0 read and turns it into signature items through the shared helpers of
 * AsmClassNode: the class header first, then the fields, then the methods.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.v60.tree.ClassNode;

/**
 * A class file read by ASM 6.0 (major version 53 and below).
 */
public class Asm60ClassNode
    implements AsmClassNode
{
  private final ClassNode node;

  public Asm60ClassNode(final ClassNode node) {
    this.node = node;
  }

  @Override
  public List<String> getSignatureItems() {
    // Fields come before methods, and each keeps the order of the tree's own list.
    return AsmClassNode.signatureItems(node.access, node.name, node.superName, node.interfaces, Stream.concat(
        node.fields.stream().map(field -> AsmClassNode.item(field.access, field.name, field.desc)),
        node.methods.stream().map(method -> AsmClassNode.item(method.access, method.name, method.desc))));
  }
}
