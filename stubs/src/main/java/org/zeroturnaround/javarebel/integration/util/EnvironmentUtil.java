/* Stand-in for the host agent's SDK: facts about the running JVM. */
package org.zeroturnaround.javarebel.integration.util;

public class EnvironmentUtil {
  /** The major Java version, e.g. 17. */
  public static int getJavaVersion() {
    return Runtime.version().feature();
  }
}
