package com.telralix.insight.scan.hash.internal.asm;

/**
 * A class file parsed into an ASM tree by {@link AsmClassFactory}, whatever the ASM version that read it.
 */
public interface AsmClassNode
{
  /**
   * @return the internal name of the class, e.g. {@code java/lang/String}.
   */
  String getName();
}
