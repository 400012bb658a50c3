/*
 * Reads the class file's major version from its header and uses it to choose one of three bundled
 * ASM reader generations (v60, v71 and the unversioned current package). It then wraps the parsed
 * tree in the matching AsmClassNode implementation. The two public entry points share the same
 * version dispatch: newClassNode fills a plain ClassNode, while newRelocationClassNode fills the
 * matching relocation node class. Both end in one of three anAsm…ClassNodeFrom helpers, and each
 * helper pairs a reader with its own read-flags constant. Major versions above 60 are rejected
 * with UnsupportedOperationException before any parsing happens.
 */
package com.telralix.insight.scan.hash.internal.asm;

import org.objectweb.asm.Asm90ClassReader;
import org.objectweb.asm.v60.ClassReader;
import org.objectweb.asm.v60.tree.ClassNode;
import org.objectweb.asm.v71.Asm71ClassReader;

/**
 * Based on the major version of the class file, it creates the appropriate version of the Java Model
 * tree, allowing then to compute the hashes based on the signature items of it.
 */
public class AsmClassFactory {

  /**
   * Thrown by both public entry points whenever the major version exceeds
   * JAVA_SUPPORTED_MAJOR_VERSION.
   */
  private static final String UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE = "Hashing for Java 17 and beyond is not supported yet";
  /**
   * The bounds here and in JAVA_SUPPORTED_MAJOR_VERSION are inclusive upper limits: up to 53 uses
   * the v60 reader, 54 to 57 the v71 reader, and 58 to 60 the current reader.
   */
  private static final int JAVA_9_MAJOR_VERSION = 53;
  private static final int JAVA_13_MAJOR_VERSION = 57;
  // ASM API version in the upper bits, SKIP_DEBUG | SKIP_FRAMES in the lower bits
  static final int ASM_6_CLASS_READ_FLAGS = 393222;
  static final int ASM_7_1_CLASS_READ_FLAGS = 458758;
  /**
   * Each flags constant is passed by exactly one helper: ASM_6 with the v60 reader, ASM_7_1 with
   * the v71 reader and this one with the current reader.
   */
  static final int ASM_CLASS_READ_FLAGS = 589830;
  private static final int JAVA_SUPPORTED_MAJOR_VERSION = 60;

  public static AsmClassNode newClassNode(final byte[] bytes, final int offset, final int len) {
    // For example, header bytes 6 and 7 of 0x00 0x37 give 55, which fails the first test, passes
    // the second, and takes the Java 10 to 13 path.
    final int majorVersion = majorVersion(bytes, offset, len);

    if (majorVersion <= JAVA_9_MAJOR_VERSION) {
      return newClassNodeForJava9minus(bytes, offset, len);
    } else if (majorVersion <= JAVA_13_MAJOR_VERSION) {
      return newClassNodeForJava10to13(bytes, offset, len);
    } else if (majorVersion <= JAVA_SUPPORTED_MAJOR_VERSION) {
      return newClassNodeForJava14plus(bytes, offset, len);
    }

    // Reached only for major versions above 60, such as 61.
    throw new UnsupportedOperationException(UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE);
  }

  private static AsmClassNode newClassNodeForJava9minus(final byte[] bytes, final int offset, final int len) {
    return anAsm60ClassNodeFrom(new ClassNode(), bytes, offset, len);
  }

  /**
   * Unlike the Java 9 helper this one is package-private, so code in the same package can call it
   * directly and skip the version check.
   */
  static AsmClassNode newClassNodeForJava10to13(final byte[] bytes, final int offset, final int len) {
    return anAsm71ClassNodeFrom(new org.objectweb.asm.v71.tree.ClassNode(), bytes, offset, len);
  }

  static AsmClassNode newClassNodeForJava14plus(final byte[] bytes, final int offset, final int len) {
    return anAsm90ClassNodeFrom(new org.objectweb.asm.tree.ClassNode(), bytes, offset, len);
  }

  public static AsmClassNode newRelocationClassNode(final byte[] bytes, final int offset, final int len) {
    // Uses the same version ranges as newClassNode and differs only in the node type, so a change
    // to the bounds has to be made in both methods.
    final int majorVersion = majorVersion(bytes, offset, len);
    if (majorVersion <= JAVA_9_MAJOR_VERSION) {
      return newRelocationClassNodeForJava9minus(bytes, offset, len);
    } else if (majorVersion <= JAVA_13_MAJOR_VERSION) {
      return newRelocationClassNodeForJava10to13(bytes, offset, len);
    } else if (majorVersion <= JAVA_SUPPORTED_MAJOR_VERSION) {
      return newRelocationClassNodeForJava14plus(bytes, offset, len);
    }

    throw new UnsupportedOperationException(UNSUPPORTED_JAVA_VERSION_ERROR_MESSAGE);
  }

  static AsmClassNode newRelocationClassNodeForJava14plus(final byte[] bytes, final int offset,
      final int len) {
    return anAsm90ClassNodeFrom(new Asm90RelocationClassNode(), bytes, offset, len);
  }

  static AsmClassNode newRelocationClassNodeForJava10to13(final byte[] bytes, final int offset, final int len) {
    return anAsm71ClassNodeFrom(new Asm71RelocationClassNode(), bytes, offset, len);
  }

  private static AsmClassNode newRelocationClassNodeForJava9minus(final byte[] bytes, final int offset,
      final int len) {
    return anAsm60ClassNodeFrom(new Asm60RelocationClassNode(), bytes, offset, len);
  }

  /**
   * @return the class file major version, read from bytes 6 and 7 of the class file.
   */
  private static int majorVersion(final byte[] bytes, final int offset, final int len) {
    // Needs at least 9 bytes counted from offset, and indexes 6 and 7 are read relative to offset
    // rather than to the start of the array.
    if (len > 8) {
      // The two bytes form a big-endian unsigned value: 0x00 0x3C gives 60. The & 0xFF stops a
      // signed byte of 0x80 or above from sign-extending into a negative int.
      return ((bytes[offset+6] & 0xFF) << 8) | (bytes[offset+7] & 0xFF);
    }
    throw new IllegalArgumentException("Invalid class file");
  }

  private static AsmClassNode anAsm60ClassNodeFrom(final ClassNode node, final byte[] bytes, final int offset,
      final int len) {
    final ClassReader classReader = new ClassReader(bytes, offset, len);
    // accept fills node in place, so the wrapper is built only after the whole tree has been read.
    classReader.accept(node, ASM_6_CLASS_READ_FLAGS);
    return new Asm60ClassNode(node);
  }

  private static AsmClassNode anAsm71ClassNodeFrom(final org.objectweb.asm.v71.tree.ClassNode node, final byte[] bytes,
      final int offset, final int len) {
    final org.objectweb.asm.v71.ClassReader classReader = new Asm71ClassReader(bytes, offset, len);
    classReader.accept(node, ASM_7_1_CLASS_READ_FLAGS);
    // The v71 and current wrappers also receive the ASM API level (ASM7, ASM9), while the v60
    // wrapper takes only the node.
    return new Asm71ClassNode(org.objectweb.asm.v71.Opcodes.ASM7, node);
  }

  private static AsmClassNode anAsm90ClassNodeFrom(final org.objectweb.asm.tree.ClassNode node, final byte[] bytes,
      final int offset, final int len) {
    final org.objectweb.asm.ClassReader classReader = new Asm90ClassReader(bytes, offset, len);
    classReader.accept(node, ASM_CLASS_READ_FLAGS);
    return new Asm90ClassNode(org.objectweb.asm.Opcodes.ASM9, node);
  }

}
