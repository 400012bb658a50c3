/**
 * The package is active only when the nexus.ahc.iq.enabled feature flag is on.
 */
@FeatureFlag(name = "nexus.ahc.iq.enabled")
package com.telralix.nexus.ahc.internal.iq;

import org.sonatype.nexus.common.app.FeatureFlag;
