/*
 * Checks that both factory methods choose the ASM version from the class file's major version and
 * refuse versions outside the supported ranges. The class file used is this test's own, with its
 * version bytes rewritten and two bytes of padding in front, so the offset argument is exercised
 * as well.
 */
package com.telralix.insight.scan.hash.internal.asm;

import java.io.IOException;
import java.io.InputStream;

import com.google.common.io.ByteStreams;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class AsmClassFactoryTest
{
  private static final String NAME = "com/telralix/insight/scan/hash/internal/asm/AsmClassFactoryTest";

  @Test
  public void readsEachMajorVersionWithItsAsmVersion() throws IOException {
    // Both edges of each range: 53 for ASM 6.0, 54 and 57 for ASM 7.1, 58 and 60 for ASM 9.0.
    Object[][] cases = {
        {53, Asm60ClassNode.class}, {54, Asm71ClassNode.class}, {57, Asm71ClassNode.class},
        {58, Asm90ClassNode.class}, {60, Asm90ClassNode.class}};
    for (Object[] c : cases) {
      byte[] bytes = classFile((Integer) c[0]);
      for (AsmClassNode node : new AsmClassNode[]{
          AsmClassFactory.newClassNode(bytes, 2, bytes.length - 2),
          AsmClassFactory.newRelocationClassNode(bytes, 2, bytes.length - 2)}) {
        assertEquals("major " + c[0], c[1], node.getClass());
        // 33 is the public flag (1) plus the super flag (32) that javac sets, and an empty
        // interface list prints as "[]".
        assertEquals("33 " + NAME + " java/lang/Object []", node.getSignatureItems().get(0));
      }
    }
  }

  @Test
  public void refusesNewerAndTooShortClassFiles() throws IOException {
    byte[] java17 = classFile(61);
    String newer = "Hashing for Java 17 and beyond is not supported yet";
    assertEquals(newer, assertThrows(UnsupportedOperationException.class,
        () -> AsmClassFactory.newClassNode(java17, 2, java17.length - 2)).getMessage());
    assertEquals(newer, assertThrows(UnsupportedOperationException.class,
        () -> AsmClassFactory.newRelocationClassNode(java17, 2, java17.length - 2)).getMessage());
    // A length of 8 covers only the magic number and the two version fields, and the factory
    // refuses it as invalid.
    assertEquals("Invalid class file", assertThrows(IllegalArgumentException.class,
        () -> AsmClassFactory.newClassNode(java17, 2, 8)).getMessage());
  }

  /**
   * This test's own class file with the given major version, after two bytes of padding.
   */
  private byte[] classFile(final int major) throws IOException {
    try (InputStream in = getClass().getResourceAsStream("AsmClassFactoryTest.class")) {
      byte[] file = ByteStreams.toByteArray(in);
      byte[] bytes = new byte[file.length + 2];
      System.arraycopy(file, 0, bytes, 2, file.length);
      // The major version sits big-endian at bytes 6 and 7, after the 4-byte magic and the 2-byte
      // minor version; for 61 the two bytes become 0 and 61.
      bytes[2 + 6] = (byte) (major >> 8);
      bytes[2 + 7] = (byte) major;
      return bytes;
    }
  }
}
