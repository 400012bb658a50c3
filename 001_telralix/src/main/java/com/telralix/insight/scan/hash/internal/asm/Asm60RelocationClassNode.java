package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.v60.Opcodes;
import org.objectweb.asm.v60.tree.ClassNode;

/**
 * The ASM 6.0 tree that {@link AsmClassFactory#newRelocationClassNode} reads a class file into.
 */
public class Asm60RelocationClassNode
    extends ClassNode
{
  public Asm60RelocationClassNode() {
    // ASM's no-arg constructor refuses subclasses, so the API version is passed on.
    super(Opcodes.ASM6);
  }
}
