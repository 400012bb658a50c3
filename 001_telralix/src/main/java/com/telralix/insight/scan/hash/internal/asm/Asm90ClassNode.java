package com.telralix.insight.scan.hash.internal.asm;

import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.tree.ClassNode;

/**
 * A class file read by ASM 9.0 (major version 58 to 60).
 */
public class Asm90ClassNode
    implements AsmClassNode
{
  private final ClassNode node;

  /**
   * @param api the ASM API version the node was read with
   * @param node the tree read from the class file
   */
  public Asm90ClassNode(final int api, final ClassNode node) {
    this.node = node;
  }

  @Override
  public List<String> getSignatureItems() {
    return AsmClassNode.signatureItems(node.access, node.name, node.superName, node.interfaces, Stream.concat(
        node.fields.stream().map(field -> AsmClassNode.item(field.access, field.name, field.desc)),
        node.methods.stream().map(method -> AsmClassNode.item(method.access, method.name, method.desc))));
  }
}
