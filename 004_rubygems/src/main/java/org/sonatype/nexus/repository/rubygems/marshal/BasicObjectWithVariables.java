/*
 * Wraps a Ruby object whose instance variables are kept as a map from Symbol to value, offering
 * put, get and key lookup.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A basic object marshal with variables.
 */
class BasicObjectWithVariables
    extends BasicObject<Map<Symbol, Object>>
{
  BasicObjectWithVariables() {
    // LinkedHashMap keeps variables in insertion order, so iteration and toString follow the order
    // in which they were put.
    super(new LinkedHashMap<>());
  }

  @Override
  public String toString() {
    return getData().toString();
  }

  void put(Symbol key, Object value) {
    getData().put(key, value);
  }

  Object get(Symbol key) {
    return getData().get(key);
  }

  boolean containsKey(Symbol key) {
    return getData().containsKey(key);
  }
}
