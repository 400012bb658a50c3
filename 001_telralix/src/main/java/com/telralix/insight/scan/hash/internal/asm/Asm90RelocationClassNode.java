package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;

/**
 * The ASM 9.0 tree that {@link AsmClassFactory#newRelocationClassNode} reads a class file into.
 */
public class Asm90RelocationClassNode
    extends ClassNode
{
  public Asm90RelocationClassNode() {
    // ASM's no-arg constructor refuses subclasses, so the API version is passed on.
    super(Opcodes.ASM9);
  }
}
