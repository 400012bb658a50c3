package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

import javax.annotation.Nullable;

import com.google.common.base.Preconditions;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.OCI_IMAGE_INDEX_V1;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.OCI_IMAGE_MANIFEST_V1;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.V2_MANIFEST_LIST_SCHEMA_2;
import static org.sonatype.nexus.repository.docker.internal.V2ContentTypes.V2_MANIFEST_SCHEMA_2;

/**
 * Reads the tokens of a matched V2 route and what the client asks for.
 */
public final class V2Handlers
{
  private V2Handlers() {
  }

  public static TokenMatcher.State matcherState(final Context context) {
    return context.getAttributes().require(TokenMatcher.State.class);
  }

  public static String requireName(final TokenMatcher.State state) {
    return requireName(state, false);
  }

  /**
   * The image name; with the library namespace, a name of one path segment is given it ({@code library/x}).
   */
  public static String requireName(final TokenMatcher.State state, final boolean includeLibraryNamespace) {
    String name = state.getTokens().get("name");
    Preconditions.checkState(name != null, "No name matched");
    return includeLibraryNamespace && !name.contains("/") ? "library/" + name : name;
  }

  /**
   * The digest of the {@code digestAlg} and {@code digestHex} tokens.
   *
   * @throws V2Exception.DigestInvalid when they are not a digest
   */
  public static DockerDigest requireDigest(final TokenMatcher.State state) {
    String digest = state.getTokens().get("digestAlg") + ":" + state.getTokens().get("digestHex");
    DockerDigest parsed = DockerDigest.parse(digest);
    if (parsed == null) {
      throw new V2Exception.DigestInvalid("invalid digest " + digest);
    }
    return parsed;
  }

  @Nullable
  public static String tag(final TokenMatcher.State state) {
    return state.getTokens().get("tag");
  }

  /**
   * Schema 2 when the client accepts a schema 2 manifest, manifest list or OCI type; else schema 1.
   */
  public static V2Manifest.SchemaVersion detectClientSchemaVersionPreference(final Context context) {
    List<String> accepts = context.getRequest().getHeaders().getAll("Accept");
    if (accepts != null) {
      for (String accept : accepts) {
        for (String type : accept.split(",")) {
          switch (type.split(";")[0].trim()) {
            case V2_MANIFEST_SCHEMA_2:
            case V2_MANIFEST_LIST_SCHEMA_2:
            case OCI_IMAGE_MANIFEST_V1:
            case OCI_IMAGE_INDEX_V1:
              return V2Manifest.SchemaVersion.Schema2;
            default:
              break;
          }
        }
      }
    }
    return V2Manifest.SchemaVersion.Schema1;
  }
}
