package com.telralix.insight.scan.hash.internal.asm;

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
  public String getName() {
    return node.name;
  }
}
