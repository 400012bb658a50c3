/*
 * Checks that V2TagListHelper.combine concatenates the tags of several upstream pages in page
 * order, and names the result after the requested route rather than after the upstream answer.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import com.google.common.io.ByteStreams;
import org.junit.Test;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static org.junit.Assert.assertEquals;

/**
 * Upstream tag list pages joined into one tag list of the requested image.
 */
public class V2TagListHelperTest
{
  @Test
  public void upstreamTagPagesMakeOneTagListOfTheRoutesName() throws Exception {
    Context context = new Context(null, new Request.Builder().action("GET").path("/v2/team/app/tags/list").build());
    // The route's token state gives the name team/app while every page says upstream, so the
    // expected name proves that combine takes it from the context.
    context.getAttributes().set(TokenMatcher.State.class, () -> Collections.singletonMap("name", "team/app"));
    try (InputStream in = new V2TagListHelper().combine(context, Arrays.asList(page("[\"1\",\"2\"]"), page("[\"3\"]")))
        .openInputStream()) {
      assertEquals("{\"name\":\"team/app\",\"tags\":[\"1\",\"2\",\"3\"]}",
          new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
    }
  }

  /**
   * A 200 page whose JSON body carries the given tags array under the name upstream, with no
   * content type.
   */
  private static Response page(final String tags) {
    return new Response(new Status(200), new StringPayload("{\"name\":\"upstream\",\"tags\":" + tags + "}", null));
  }
}
