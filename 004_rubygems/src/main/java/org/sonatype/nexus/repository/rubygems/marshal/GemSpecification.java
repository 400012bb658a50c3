package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.List;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

/**
 * The parts of a gem's specification that Bundler lists: its coordinate and its runtime dependencies.
 */
public class GemSpecification
{
  private final GemCoordinate coordinate;

  private final List<BundlerDependency> bundlerDependencies;

  public GemSpecification(final GemCoordinate coordinate, final List<BundlerDependency> bundlerDependencies) {
    this.coordinate = coordinate;
    this.bundlerDependencies = bundlerDependencies;
  }

  public GemCoordinate getCoordinate() {
    return coordinate;
  }

  public List<BundlerDependency> getBundlerDependencies() {
    return bundlerDependencies;
  }
}
