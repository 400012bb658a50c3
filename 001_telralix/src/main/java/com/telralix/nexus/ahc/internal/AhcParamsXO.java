package com.telralix.nexus.ahc.internal;

import java.util.Map;

/**
 * Values the analysis form starts with: whether the terms of service are accepted, the user's email address,
 * the component's scannable archives (asset id to file name) and the one selected with its report label.
 */
public class AhcParamsXO
{
  public boolean tosAccepted;

  public String emailAddress;

  public Map<String, String> assetMap;

  public String selectedAsset;

  public String reportLabel;
}
