// Stand-in for the host's transaction marker: the host runs a marked method in a unit of work.
package org.sonatype.nexus.repository.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.transaction.Operations;

/**
 * Marks a method that runs in a unit of work; {@link #operation} runs work the same way.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransactionalStoreMetadata
{
  Operations operation = new Operations(null);
}
