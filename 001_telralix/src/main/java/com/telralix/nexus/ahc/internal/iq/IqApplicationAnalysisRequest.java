/*
 * Carries one policy-evaluation request. The shared file and report data go to the base class,
 * while the application id chooses the evaluation target and the repository name and asset id
 * identify where IqApplicationAnalyzer stores the resulting receipt.
 */
package com.telralix.nexus.ahc.internal.iq;

import com.telralix.nexus.ahc.internal.ApplicationAnalysisRequest;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;

public class IqApplicationAnalysisRequest
    extends ApplicationAnalysisRequest
{
  private String applicationId;
  private String repositoryName;
  private String assetId;

  public IqApplicationAnalysisRequest(final String applicationFilename,
                                      final InputStreamSupplier applicationFile,
                                      final String applicationId,
                                      final String reportLabel,
                                      @Nullable final String reportPassword,
                                      @Nullable final String proprietaryPackages,
                                      final String repositoryName,
                                      final String assetId)
  {
    // The base constructor takes the file supplier before its name. The password may be null here,
    // even though IqApplicationAnalyzer.analyzeApplication rejects a null one.
    super(applicationFile, applicationFilename, reportPassword, reportLabel, proprietaryPackages);

    this.applicationId = applicationId;
    this.repositoryName = repositoryName;
    this.assetId = assetId;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getAssetId() {
    return assetId;
  }
}
