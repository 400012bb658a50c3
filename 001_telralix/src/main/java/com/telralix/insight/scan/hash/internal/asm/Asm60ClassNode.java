package com.telralix.insight.scan.hash.internal.asm;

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
  public String getName() {
    return node.name;
  }
}
