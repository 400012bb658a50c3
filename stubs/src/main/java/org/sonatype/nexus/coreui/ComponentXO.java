// Stand-in for the host's UI model of a component.
package org.sonatype.nexus.coreui;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A component as the UI sends it: its id, repository, format and coordinates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentXO
{
  /**
   * Bean of six string properties that Jackson fills, skipping any JSON field it has no property
   * for.
   */
  private String id;

  private String repositoryName;

  private String format;

  private String group;

  private String name;

  private String version;

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public void setRepositoryName(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getFormat() {
    return format;
  }

  public void setFormat(final String format) {
    this.format = format;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(final String group) {
    this.group = group;
  }

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }
}
