/* Stand-in for the host agent's SDK: the configuration, read from system properties. */
package org.zeroturnaround.javarebel;

public class Configuration {
  public static final String CHECK_INTERVAL = "rebel.check_interval";

  public boolean getBoolean(String key) {
    return Boolean.getBoolean(key);
  }

  /** Milliseconds between checks for changes; 0 checks on every request. */
  public int getCheckInterval() {
    return Integer.getInteger(CHECK_INTERVAL, 0);
  }
}
