package com.telralix.insight.scan.hash.internal.asm;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A class file parsed into an ASM tree by {@link AsmClassFactory}, whatever the ASM version that read it.
 */
public interface AsmClassNode
{
  /**
   * @return the items a type hash is computed from: the class's access, name, super class and interfaces, then each
   * field's and method's access, name and descriptor; no code, no debug information.
   */
  List<String> getSignatureItems();

  /**
   * @param members the fields' and methods' items, each made by {@link #item}
   */
  static List<String> signatureItems(final int access, final String name, final String superName,
                                     final List<String> interfaces, final Stream<String> members)
  {
    return Stream.concat(Stream.of(access + " " + name + " " + superName + " " + interfaces), members)
        .collect(Collectors.toList());
  }

  static String item(final int access, final String name, final String descriptor) {
    return access + " " + name + " " + descriptor;
  }
}
