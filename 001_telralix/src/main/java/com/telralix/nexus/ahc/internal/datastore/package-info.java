/**
 * The package is active only when the nexus.datastore.enabled feature flag is on.
 */
@FeatureFlag(name = "nexus.datastore.enabled")
package com.telralix.nexus.ahc.internal.datastore;

import org.sonatype.nexus.common.app.FeatureFlag;
