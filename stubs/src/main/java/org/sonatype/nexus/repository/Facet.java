// Stand-in for the host's repository facet: a part of a repository with a lifecycle.
package org.sonatype.nexus.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.repository.config.Configuration;

/**
 * A part of a repository. The repository calls attach, validate, init and start in that order.
 */
public interface Facet
{
  void attach(Repository repository) throws Exception;

  void validate(Configuration configuration) throws Exception;

  void init() throws Exception;

  void start() throws Exception;

  /**
   * Marks a facet interface that callers look the facet up by.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface Exposed
  {
  }
}
