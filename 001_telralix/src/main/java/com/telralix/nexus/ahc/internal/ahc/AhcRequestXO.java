package com.telralix.nexus.ahc.internal.ahc;

/**
 * Asks for the analysis of a stored asset: where it is, where the report goes, the report's password and
 * label, and the proprietary packages (separated by commas or whitespace).
 */
public class AhcRequestXO
{
  public String repositoryName;

  public String assetId;

  public String emailAddress;

  public String reportPassword;

  public String reportLabel;

  public String proprietaryPackages;
}
