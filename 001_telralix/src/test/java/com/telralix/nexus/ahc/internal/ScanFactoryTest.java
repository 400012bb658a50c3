/*
 * Builds nested zip archives in memory, with class files compiled during the test for several
 * releases. It runs ScanFactory over them and reads the gzip scan back as lines of text. The
 * checks cover each entry's SHA-1, the apr1 password hash, and which class files get a type hash.
 */
package com.telralix.nexus.ahc.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import com.google.common.io.ByteStreams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.apache.commons.codec.digest.DigestUtils.sha1Hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ScanFactoryTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Each archive entry with its SHA-1, and each class file that AsmClassFactory reads (up to Java 16) with the type
   * hash of its signature: the same when only a method body differs.
   */
  @Test
  public void scanListsEveryEntryOfNestedArchivesWithItsSha1AndTypeHash() throws IOException {
    // LinkedHashMap keeps insertion order, and the zip entries follow that order.
    Map<String, byte[]> inner = new LinkedHashMap<>();
    // These bytes are not a valid class file, so the entry gets a SHA-1 but no type hash.
    inner.put("a/Inner.class", "inner class".getBytes(StandardCharsets.UTF_8));
    // Release 17 gives major version 61, which the readers refuse, so r17 gets no type hash; the
    // compiling JDK must accept --release 17.
    for (String release : new String[]{"8", "11", "16", "17"}) {
      inner.put("r" + release + "/Hi.class", compile(release, "int f() { return 1; }"));
    }
    Map<String, byte[]> outer = new LinkedHashMap<>();
    outer.put("readme.txt", "read me".getBytes(StandardCharsets.UTF_8));
    outer.put("lib/inner.jar", zip(inner));
    // body differs from r8 only in a method body, and sig differs from it in the return type.
    outer.put("lib/body.jar", zip(Collections.singletonMap("body/Hi.class", compile("8", "int f() { return 2; }"))));
    outer.put("lib/sig.jar", zip(Collections.singletonMap("sig/Hi.class", compile("8", "long f() { return 1; }"))));
    File upload = temp.newFile("upload.tmp");
    Files.write(upload.toPath(), zip(outer));

    ScanFactory scanFactory = new ScanFactory();
    assertFalse(scanFactory.getSupportedArchiveTypes().isEmpty());
    // secret is the report password, and its apr1 hash appears in the scan.
    File scanFile = scanFactory.scan(upload, "app.zip", "label", "secret", Arrays.asList("com.acme"));
    String scan;
    try (InputStream in = new GZIPInputStream(new FileInputStream(scanFile))) {
      scan = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }
    finally {
      // The scan file is deleted even when reading it fails.
      Files.delete(scanFile.toPath());
    }

    // Inner entries are checked alongside the outer ones; the entries of body.jar and sig.jar are
    // checked only for their type hash.
    Map<String, byte[]> all = new LinkedHashMap<>(outer);
    all.putAll(inner);
    for (Map.Entry<String, byte[]> entry : all.entrySet()) {
      // Each record must carry the SHA-1 of exactly the bytes its entry was written with.
      assertTrue(entry.getKey(), record(scan, entry.getKey()).contains("sha1=\"" + sha1Hex(entry.getValue())));
    }
    assertTrue(scan.contains("$apr1$"));
    String typeHash = typeHash(record(scan, "r8/Hi.class"));
    // 40 lowercase hex digits, the length of a SHA-1.
    assertTrue(typeHash.matches("[0-9a-f]{40}"));
    assertEquals(typeHash, typeHash(record(scan, "r11/Hi.class")));
    assertEquals(typeHash, typeHash(record(scan, "r16/Hi.class")));
    assertEquals(typeHash, typeHash(record(scan, "body/Hi.class")));
    assertNotEquals(typeHash, typeHash(record(scan, "sig/Hi.class")));
    assertFalse(record(scan, "r17/Hi.class").contains("typeHash"));
    assertFalse(record(scan, "a/Inner.class").contains("typeHash"));
  }

  private static String record(final String scan, final String path) {
    // Requiring the path to be followed by a closing quote picks the entry's own record:
    // lib/inner.jar followed by a quote matches the jar's line but not a line where the path goes
    // on into a nested entry. The result is empty when no line matches.
    return Arrays.stream(scan.split("\n")).filter(line -> line.contains(path + "\"")).findFirst().orElse("");
  }

  private static String typeHash(final String record) {
    // Without a typeHash attribute the pattern does not match and the whole record comes back,
    // which then fails the hex check or the equality checks.
    return record.replaceAll(".*typeHash=\"([^\"]*)\".*", "$1");
  }

  /**
   * The class file of {@code public class Hi { <member> }} compiled for the release.
   */
  private byte[] compile(final String release, final String member) throws IOException {
    // A fresh folder for each call keeps each release's Hi.java and Hi.class apart.
    File dir = temp.newFolder();
    File source = new File(dir, "Hi.java");
    Files.write(source.toPath(), ("public class Hi { " + member + " }").getBytes(StandardCharsets.UTF_8));
    // javac returns 0 on success, and the null streams mean the process's standard streams are
    // used.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", release,
        "-d", dir.getPath(), source.getPath()));
    return Files.readAllBytes(new File(dir, "Hi.class").toPath());
  }

  private static byte[] zip(final Map<String, byte[]> entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue());
      }
    }
    return bytes.toByteArray();
  }
}
