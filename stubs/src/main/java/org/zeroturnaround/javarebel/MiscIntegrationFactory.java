/* Stand-in for the host agent's SDK: access to the resource monitors. */
package org.zeroturnaround.javarebel;

public class MiscIntegrationFactory {
  private static final MiscIntegration INSTANCE = new MiscIntegration();

  public static MiscIntegration getInstance() {
    return INSTANCE;
  }
}
