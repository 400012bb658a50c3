package com.telralix.nexus.ahc.internal;

/**
 * Finds application archives among a component's assets.
 */
public interface ApplicationLocator
{
  /**
   * @param componentModel the component as its UI model in JSON
   * @return whether the component has a scannable archive the current user may read
   */
  boolean containsApplication(String componentModel);
}
