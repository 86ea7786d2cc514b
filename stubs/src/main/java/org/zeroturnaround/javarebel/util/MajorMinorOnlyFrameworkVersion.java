/* Stand-in for the host agent's SDK: a detected version cut to major.minor. */
package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;

public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {
  private final FrameworkVersionDetector detector;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector detector) {
    this.detector = detector;
  }

  public String detectVersion() {
    String version = detector.detectVersion();
    Matcher m = version == null ? null : FrameworkVersionDetectors.VERSION_PATTERN.matcher(version);
    return m != null && m.matches() ? m.group(1) + "." + m.group(2) : null;
  }
}
