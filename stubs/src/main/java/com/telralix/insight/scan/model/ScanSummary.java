// Stand-in for the scanner library's scan summary: start and end time and the count of files recorded.
package com.telralix.insight.scan.model;

/**
 * When a scan ran and how many files it recorded.
 */
public class ScanSummary
{
  private long startTime;

  private long endTime;

  private int fileCount;

  public void setStartTime() {
    startTime = System.currentTimeMillis();
  }

  public void setEndTime() {
    endTime = System.currentTimeMillis();
  }

  public void addFile() {
    fileCount++;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public int getFileCount() {
    return fileCount;
  }
}
