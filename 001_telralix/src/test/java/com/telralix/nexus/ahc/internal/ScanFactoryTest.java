package com.telralix.nexus.ahc.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.common.io.ByteStreams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.apache.commons.codec.digest.DigestUtils.sha1Hex;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScanFactoryTest
{
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void scanListsEveryEntryOfNestedArchivesWithItsSha1() throws IOException {
    Map<String, byte[]> inner = new LinkedHashMap<>();
    inner.put("a/Inner.class", "inner class".getBytes(StandardCharsets.UTF_8));
    Map<String, byte[]> outer = new LinkedHashMap<>();
    outer.put("readme.txt", "read me".getBytes(StandardCharsets.UTF_8));
    outer.put("lib/inner.jar", zip(inner));
    File upload = temp.newFile("upload.tmp");
    Files.write(upload.toPath(), zip(outer));

    ScanFactory scanFactory = new ScanFactory();
    assertFalse(scanFactory.getSupportedArchiveTypes().isEmpty());
    File scanFile = scanFactory.scan(upload, "app.zip", "label", "secret", Arrays.asList("com.acme"));
    String scan;
    try (InputStream in = new GZIPInputStream(new FileInputStream(scanFile))) {
      scan = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }
    finally {
      Files.delete(scanFile.toPath());
    }

    Map<String, byte[]> all = new LinkedHashMap<>(outer);
    all.putAll(inner);
    for (Map.Entry<String, byte[]> entry : all.entrySet()) {
      String sha1 = sha1Hex(entry.getValue());
      assertTrue(entry.getKey(), Arrays.stream(scan.split("\n"))
          .anyMatch(line -> line.contains(entry.getKey()) && line.contains(sha1)));
    }
    assertTrue(scan.contains("$apr1$"));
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
