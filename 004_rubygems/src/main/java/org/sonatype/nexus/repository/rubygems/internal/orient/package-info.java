/**
 * Ties every component in this package to the nexus.orient.enabled feature flag.
 */
@FeatureFlag(name = "nexus.orient.enabled")
package org.sonatype.nexus.repository.rubygems.internal.orient;

import org.sonatype.nexus.common.app.FeatureFlag;
