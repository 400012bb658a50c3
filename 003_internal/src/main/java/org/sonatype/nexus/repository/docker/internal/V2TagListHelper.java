/*
 * Adapts V2PaginationHelper to lists of image tags. fromResponse reads a V2TagListResult from the
 * response's JSON payload with the inherited mapper and returns its tags. asResult builds a result
 * whose name comes from the matched route's token state and whose tags are the given entries.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;
import java.util.List;

import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

class V2TagListHelper
    extends V2PaginationHelper<String>
{
  @Override
  public List<String> fromResponse(Response response) throws IOException {
    V2TagListResult result = getMapper().readValue(response.getPayload().openInputStream(), V2TagListResult.class);
    return result.getTags();
  }

  @Override
  public V2TagListResult asResult(final Context context, final List<String> entries) {
    V2TagListResult result = new V2TagListResult();
    result.setName(V2Handlers.requireName(context.getAttributes().require(TokenMatcher.State.class)));
    result.setTags(entries);
    return result;
  }
}
