/* Stand-in for the host agent's SDK: access to the configuration. */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final Configuration INSTANCE = new Configuration();

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
