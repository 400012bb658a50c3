// Stand-in for the policy-server client's evaluation stages.
package com.telralix.insight.rm.rest;

/**
 * The stage a policy evaluation runs at.
 */
public enum Stage
{
  CLOSE_REPOSITORY
}
