/*
 * Holds the repository, asset, application id and report settings of an analysis request as
 * read-only values. Fields are set only by the five-argument constructor; the no-argument one
 * leaves every field null, and the class has no setters.
 */
package com.telralix.nexus.ahc.internal.iq;

public class IqAhcRequestXO
{
  private String repositoryName;

  private String assetId;

  private String applicationId;

  private String reportLabel;

  private String reportPassword;

  public IqAhcRequestXO() {
  }

  public IqAhcRequestXO(final String repositoryName,
                        final String assetId,
                        final String applicationId,
                        final String reportLabel,
                        final String reportPassword) {
    this.repositoryName = repositoryName;
    this.assetId = assetId;
    this.applicationId = applicationId;
    this.reportLabel = reportLabel;
    this.reportPassword = reportPassword;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getAssetId() {
    return assetId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getReportLabel() {
    return reportLabel;
  }

  public String getReportPassword() {
    return reportPassword;
  }
}
