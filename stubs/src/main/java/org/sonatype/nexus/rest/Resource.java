// Stand-in for the host's REST resource marker: the host serves a marked component's JAX-RS methods.
package org.sonatype.nexus.rest;

/**
 * Marks a REST resource.
 */
public interface Resource
{
}
