/*
 * Plain bean of an image name and its tags for a V2 tag list; tags starts as an empty list, and
 * setTags keeps the given list as it is.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The V2 tag list of an image.
 */
public class V2TagListResult
{
  private String name;

  private List<String> tags = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public List<String> getTags() {
    return tags;
  }

  public void setTags(final List<String> tags) {
    this.tags = tags;
  }
}
