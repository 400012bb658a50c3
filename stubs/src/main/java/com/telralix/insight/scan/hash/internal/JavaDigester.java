// Stand-in for the scanner library's hasher of Java types: the SHA-1 of a class file's signature items, read
// through the project's AsmClassFactory (loaded by name, since the project's module builds after the stand-ins).
package com.telralix.insight.scan.hash.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nullable;

import com.google.common.hash.Hashing;

/**
 * Hasher of Java types, handed to the {@link DefaultDigester}.
 */
public class JavaDigester
{
  private static final String ASM_PACKAGE = "com.telralix.insight.scan.hash.internal.asm.";

  private final Method newClassNode;

  private final Method getSignatureItems;

  public JavaDigester() {
    try {
      newClassNode = Class.forName(ASM_PACKAGE + "AsmClassFactory").getMethod("newClassNode", byte[].class, int.class,
          int.class);
      getSignatureItems = Class.forName(ASM_PACKAGE + "AsmClassNode").getMethod("getSignatureItems");
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("No class file reader", e);
    }
  }

  /**
   * @return the lower-case hex SHA-1 of the class file's signature items, one a line; null when the factory refuses
   * the file (a version it does not read, or no class file)
   */
  @Nullable
  public String typeHash(final byte[] classFile) {
    try {
      Object node = newClassNode.invoke(null, classFile, 0, classFile.length);
      StringBuilder text = new StringBuilder();
      ((List<?>) getSignatureItems.invoke(node)).forEach(item -> text.append(item).append('\n'));
      return Hashing.sha1().hashString(text, StandardCharsets.UTF_8).toString();
    }
    catch (InvocationTargetException e) {
      return null;
    }
    catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
