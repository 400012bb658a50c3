package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

/**
 * Joins the pages of a paginated V2 answer, such as a tag list, into one.
 *
 * @param <T> the type of a page's entries
 */
public abstract class V2PaginationHelper<T>
{
  /**
   * The entries of one page.
   */
  public abstract List<T> fromResponse(Response response) throws IOException;

  /**
   * The answer holding all the entries.
   */
  public abstract Object asResult(Context context, List<T> entries);

  protected ObjectMapper getMapper() {
    return DockerFacetUtils.mapper;
  }

  /**
   * The entries of the pages in their order, as one JSON answer.
   */
  public Content combine(final Context context, final Iterable<Response> pages) throws IOException {
    List<T> entries = new ArrayList<>();
    for (Response page : pages) {
      entries.addAll(fromResponse(page));
    }
    return new Content(new BytesPayload(getMapper().writeValueAsBytes(asResult(context, entries)), "application/json"));
  }
}
