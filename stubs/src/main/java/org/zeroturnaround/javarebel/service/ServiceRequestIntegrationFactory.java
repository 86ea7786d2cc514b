/* Stand-in for the host agent's SDK: access to the service request listener registry. */
package org.zeroturnaround.javarebel.service;

public class ServiceRequestIntegrationFactory {
  private static final ServiceRequestIntegration INSTANCE = new ServiceRequestIntegration();

  public static ServiceRequestIntegration getInstance() {
    return INSTANCE;
  }
}
