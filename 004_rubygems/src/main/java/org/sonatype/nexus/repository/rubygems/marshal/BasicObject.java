package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds the data of a marshaled value; equal to an object of the same class holding equal data.
 */
public class BasicObject<T>
{
  private T data;

  BasicObject(final T data) {
    this.data = data;
  }

  public T getData() {
    return data;
  }

  void setData(final T data) {
    this.data = data;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.deepEquals(data, ((BasicObject<?>) o).data);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(new Object[]{data});
  }
}
