/* Stand-in for the host agent's SDK: a usage statistic; here it is only logged at trace level. */
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
  private final String framework;
  private final FrameworkVersionDetector version;

  public VersionStats(String framework, FrameworkVersionDetector version) {
    this.framework = framework;
    this.version = version;
  }

  public void report() {
    LoggerFactory.getLogger("VersionStats").trace("{} version {}", framework, version.detectVersion());
  }
}
