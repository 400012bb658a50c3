/*
 * Models a RubyGems requirement as a list of [relation, GemVersion] pairs, built from constraint
 * strings or from a map of loaded requirements. It can render those pairs back into strings such
 * as ">= 1.0".
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A RubyGems {@code Requirement} object is a container of multiple version constraints (>, etc) to multiple versions.
 */
public class GemRequirement
    extends UserMarshaled<List<List<Object>>>
{
  /**
   * The operator is one or more characters that are neither digits nor whitespace, optional spaces
   * may follow, and then the version, which must start with a digit; "~> 2.1" gives "~>" and
   * "2.1".
   */
  private static final Pattern CONSTRAINT = Pattern.compile("^([^0-9\\s]+)\\s*([0-9].*)$");

  public static final GemRequirement ALL = new GemRequirement(">= 0");

  /**
   * RELATION and VERSION are the positions of the operator and the version inside each pair.
   */
  public static final int RELATION = 0;

  public static final int VERSION = 1;

  public GemRequirement() {
    super("Gem::Requirement");
    setData(new LinkedList<>());
  }

  @SuppressWarnings("unchecked")
  public GemRequirement(final Map<String, List<List<Object>>> data) {
    this();
    Preconditions.checkNotNull(data);
    // Expects a "requirements" key whose items each hold a relation string at index 0 and a
    // version map at index 1.
    List<List<Object>> constraints = data.get("requirements");
    for (List<Object> item : constraints) {
      GemVersion version = new GemVersion((Map<String, String>) item.get(VERSION));
      addConstraint((String) item.get(RELATION), version);
    }
  }

  GemRequirement(final String... constraints) {
    this();
    for (String constraint : constraints) {
      // Each constraint is trimmed before matching, so surrounding whitespace is accepted.
      getData().add(getConstraintObject(constraint.trim()));
    }
  }

  private List<Object> getConstraintObject(final String constraint) {
    Preconditions.checkNotNull(constraint);

    Matcher matcher = CONSTRAINT.matcher(constraint);
    if (matcher.matches()) {
      return Arrays.asList(new RubyString(matcher.group(1)), new GemVersion(matcher.group(2)));
    }

    // Input with no operator, such as a bare "2.1", is rejected here.
    throw new IllegalArgumentException("can not constraint: " + constraint);
  }

  private void addConstraint(final String relation, final GemVersion version) {
    getData().add(Arrays.asList(new RubyString(relation), version));
  }

  public String[] versionConstraints() {
    List<List<Object>> constraints = getData();
    String[] result = new String[constraints.size()];
    int i = 0;
    for (List<Object> constraint : constraints) {
      // Each pair becomes operator, a space, then the version, e.g. ">= 0" for ALL.
      result[i++] = constraint.get(RELATION) + " " + ((GemVersion) constraint.get(VERSION)).getVersion();
    }
    return result;
  }

  public String display() {
    // Joins with a comma and no space, e.g. ">= 1.0,< 3".
    return String.join(",", versionConstraints());
  }
}
