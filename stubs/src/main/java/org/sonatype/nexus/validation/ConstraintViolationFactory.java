// Stand-in for the host's constraint violation factory: a violation of a path with a message.
package org.sonatype.nexus.validation;

import java.util.Collections;
import java.util.Iterator;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

/**
 * Makes violations found outside bean validation.
 */
public class ConstraintViolationFactory
{
  public ConstraintViolation<?> createViolation(final String path, final String message) {
    Path propertyPath = new Path()
    {
      @Override
      public Iterator<Node> iterator() {
        return Collections.emptyIterator();
      }

      @Override
      public String toString() {
        return path;
      }
    };
    return new ConstraintViolation<Object>()
    {
      @Override
      public String getMessage() {
        return message;
      }

      @Override
      public String getMessageTemplate() {
        return message;
      }

      @Override
      public Object getRootBean() {
        return null;
      }

      @Override
      public Class<Object> getRootBeanClass() {
        return Object.class;
      }

      @Override
      public Object getLeafBean() {
        return null;
      }

      @Override
      public Object[] getExecutableParameters() {
        return null;
      }

      @Override
      public Object getExecutableReturnValue() {
        return null;
      }

      @Override
      public Path getPropertyPath() {
        return propertyPath;
      }

      @Override
      public Object getInvalidValue() {
        return null;
      }

      @Override
      public ConstraintDescriptor<?> getConstraintDescriptor() {
        return null;
      }

      @Override
      public <U> U unwrap(final Class<U> type) {
        // Asking for a type that this violation is not gives a ClassCastException in this stub,
        // where Bean Validation's unwrap throws ValidationException for an unsupported type.
        return type.cast(this);
      }

      @Override
      public String toString() {
        return path + ": " + message;
      }
    };
  }
}
