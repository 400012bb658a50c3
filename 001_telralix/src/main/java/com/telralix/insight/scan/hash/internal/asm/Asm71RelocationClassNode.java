package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v71.Opcodes;
import org.objectweb.asm.v71.tree.ClassNode;

/**
 * The ASM 7.1 tree that {@link AsmClassFactory#newRelocationClassNode} reads a class file into.
 */
public class Asm71RelocationClassNode
    extends ClassNode
{
  public Asm71RelocationClassNode() {
    // ASM's no-arg constructor refuses subclasses, so the API version is passed on.
    super(Opcodes.ASM7);
  }
}
