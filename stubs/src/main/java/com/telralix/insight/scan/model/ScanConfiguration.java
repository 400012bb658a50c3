// Stand-in for the scanner library's scan configuration: named string properties.
package com.telralix.insight.scan.model;

import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * The properties a scan runs with.
 */
public class ScanConfiguration
{
  private final Properties properties = new Properties();

  public ScanConfiguration(final Properties properties) {
    this.properties.putAll(properties);
  }

  /**
   * Sets a property; a null value removes it.
   */
  public void setProperty(final String name, @Nullable final String value) {
    if (value == null) {
      properties.remove(name);
    }
    else {
      properties.setProperty(name, value);
    }
  }

  @Nullable
  public String getProperty(final String name) {
    return properties.getProperty(name);
  }

  public SortedSet<String> getPropertyNames() {
    return new TreeSet<>(properties.stringPropertyNames());
  }
}
