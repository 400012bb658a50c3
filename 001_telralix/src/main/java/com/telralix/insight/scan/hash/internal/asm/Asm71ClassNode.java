package com.telralix.insight.scan.hash.internal.asm;

import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.v71.tree.ClassNode;

/**
 * A class file read by ASM 7.1 (major version 54 to 57).
 */
public class Asm71ClassNode
    implements AsmClassNode
{
  private final ClassNode node;

  /**
   * @param api the ASM API version the node was read with
   * @param node the tree read from the class file
   */
  public Asm71ClassNode(final int api, final ClassNode node) {
    this.node = node;
  }

  @Override
  public List<String> getSignatureItems() {
    return AsmClassNode.signatureItems(node.access, node.name, node.superName, node.interfaces, Stream.concat(
        node.fields.stream().map(field -> AsmClassNode.item(field.access, field.name, field.desc)),
        node.methods.stream().map(method -> AsmClassNode.item(method.access, method.name, method.desc))));
  }
}
