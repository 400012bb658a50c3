// Stand-in for the host's path matcher: a template with {name} or {name:regex} tokens.
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Matches a path against a template; a token without a regex matches one path segment.
 */
public class TokenMatcher
{
  private static final Pattern TOKEN = Pattern.compile("\\{(\\w+)(?::((?:[^{}]|\\{[^{}]*})+))?}");

  private final Pattern pattern;

  private final List<String> names = new ArrayList<>();

  public TokenMatcher(final String template) {
    StringBuilder regex = new StringBuilder();
    Matcher m = TOKEN.matcher(template);
    int end = 0;
    while (m.find()) {
      regex.append(Pattern.quote(template.substring(end, m.start())))
          .append('(').append(m.group(2) != null ? m.group(2) : "[^/]+").append(')');
      names.add(m.group(1));
      end = m.end();
    }
    pattern = Pattern.compile(regex.append(Pattern.quote(template.substring(end))).toString());
  }

  /**
   * The tokens of the path, or null when it does not match.
   */
  @Nullable
  public State matches(final String path) {
    Matcher m = pattern.matcher(path);
    if (!m.matches()) {
      return null;
    }
    Map<String, String> tokens = new LinkedHashMap<>();
    for (int i = 0; i < names.size(); i++) {
      tokens.put(names.get(i), m.group(i + 1));
    }
    return () -> tokens;
  }

  /**
   * The tokens of a matched path.
   */
  public interface State
  {
    Map<String, String> getTokens();
  }
}
