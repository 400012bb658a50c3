// Stand-in for the host's facet base class.
package org.sonatype.nexus.repository;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.config.Configuration;

/**
 * Facet base class: init runs doInit and then doConfigure with the repository's configuration.
 */
public abstract class FacetSupport
    extends ComponentSupport
    implements Facet
{
  private Repository repository;

  @Override
  public void attach(final Repository repository) throws Exception {
    this.repository = repository;
  }

  @Override
  public void validate(final Configuration configuration) throws Exception {
    doValidate(configuration);
  }

  /**
   * Unlike Nexus, which guards each facet step by lifecycle state, this stub tracks none, so the
   * steps run in any order and repeatedly.
   */
  @Override
  public void init() throws Exception {
    doInit(repository.getConfiguration());
    doConfigure(repository.getConfiguration());
  }

  @Override
  public void start() throws Exception {
    doStart();
  }

  protected void doValidate(final Configuration configuration) throws Exception {
  }

  protected void doInit(final Configuration configuration) throws Exception {
  }

  protected void doConfigure(final Configuration configuration) throws Exception {
  }

  protected void doStart() throws Exception {
  }

  protected Repository getRepository() {
    return repository;
  }

  protected <T> T facet(final Class<T> type) {
    return repository.facet(type);
  }
}
