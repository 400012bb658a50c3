package com.telralix.nexus.ahc.internal;

import com.telralix.nexus.ahc.internal.ahc.AhcRequestXO;

/**
 * Schedules the analysis of a stored asset, whose report goes to an email address.
 */
public interface AssetAnalyzer
{
  void analyze(AhcRequestXO requestXO);
}
