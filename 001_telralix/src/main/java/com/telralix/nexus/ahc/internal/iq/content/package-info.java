/**
 * Ties every component in this package to the nexus.datastore.enabled feature flag.
 */
@FeatureFlag(name = "nexus.datastore.enabled")
package com.telralix.nexus.ahc.internal.iq.content;

import org.sonatype.nexus.common.app.FeatureFlag;
