package org.objectweb.asm;

/**
 * An ASM 9.0 class reader that leaves the class file's major version unchecked: the caller has checked it.
 * It lives in ASM's package to reach the reader's package-private constructor.
 */
public class Asm90ClassReader
    extends ClassReader
{
  /**
   * @param classFile the buffer holding the class file
   * @param offset the start of the class file in the buffer
   * @param length the length of the class file (unused, as in ASM's own constructor)
   */
  public Asm90ClassReader(final byte[] classFile, final int offset, final int length) {
    super(classFile, offset, false);
  }
}
