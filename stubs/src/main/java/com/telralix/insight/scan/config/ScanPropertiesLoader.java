// Stand-in for the scanner library's configuration loader: aliases and defaults for scan properties.
package com.telralix.insight.scan.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.annotation.Nullable;

import com.google.common.collect.ImmutableMap;

/**
 * Completes scan properties: resolves alias keys and adds defaults for keys not set.
 */
public class ScanPropertiesLoader
{
  private static final ImmutableMap<String, String> ALIASES =
      ImmutableMap.of("includes", "fileIncludes", "excludes", "fileExcludes");

  /**
   * Moves values set under an alias to their full key, unless that key is set already.
   */
  public void resolveAliases(final Properties properties) {
    ALIASES.forEach((alias, key) -> {
      Object value = properties.remove(alias);
      if (value != null) {
        properties.putIfAbsent(key, value);
      }
    });
  }

  /**
   * Adds defaults for the keys not set: those of the given properties file (if any), then built-in ones.
   */
  public void loadDefaults(final Properties properties, @Nullable final File file) throws IOException {
    if (file != null) {
      Properties defaults = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        defaults.load(in);
      }
      defaults.forEach(properties::putIfAbsent);
    }
    properties.putIfAbsent("fileIncludes", "");
    properties.putIfAbsent("fileExcludes", "");
    properties.putIfAbsent("hashJavaTypes", "true");
    properties.putIfAbsent("ipAddresses", "false");
  }
}
