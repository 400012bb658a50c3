// Stand-in for the host's view facet: hands each request to the handler that the repository's builder set.
package org.sonatype.nexus.repository.view;

import org.sonatype.nexus.repository.FacetSupport;

/**
 * Serves a repository's requests.
 */
public class ViewFacet
    extends FacetSupport
{
  private final Handler handler;

  public ViewFacet(final Handler handler) {
    this.handler = handler;
  }

  public Response dispatch(final Request request) throws Exception {
    return handler.handle(new Context(getRepository(), request));
  }

  /**
   * Answers a request, such as the format's routes do.
   */
  public interface Handler
  {
    Response handle(Context context) throws Exception;
  }
}
