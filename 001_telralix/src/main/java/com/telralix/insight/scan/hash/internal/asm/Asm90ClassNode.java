package com.telralix.insight.scan.hash.internal.asm;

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
  public String getName() {
    return node.name;
  }
}
