/* Stand-in for the host agent's SDK: finds the version of a framework. */
package org.zeroturnaround.javarebel.util;

public interface FrameworkVersionDetector {
  /** The version, or null if unknown. */
  String detectVersion();
}
