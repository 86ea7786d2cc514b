/* Stand-in for the host agent's SDK: access to the request listener registry. */
package org.zeroturnaround.javarebel;

public class RequestIntegrationFactory {
  private static final RequestIntegration INSTANCE = new RequestIntegration();

  public static RequestIntegration getInstance() {
    return INSTANCE;
  }
}
