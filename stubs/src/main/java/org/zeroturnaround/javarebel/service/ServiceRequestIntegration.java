/* Stand-in for the host agent's SDK: the listeners for service (non-HTTP) requests. */
package org.zeroturnaround.javarebel.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ServiceRequestIntegration {
  private final List<ServiceRequestListener> listeners = new ArrayList<ServiceRequestListener>();

  public synchronized void addRequestListener(ServiceRequestListener listener) {
    listeners.add(listener);
  }

  public synchronized void removeRequestListener(ServiceRequestListener listener) {
    listeners.removeIf(l -> l == listener);
  }

  /** In ServiceRequestPriority order, CDI first. */
  public synchronized List<ServiceRequestListener> getRequestListeners() {
    List<ServiceRequestListener> result = new ArrayList<ServiceRequestListener>(listeners);
    result.sort(Comparator.comparing(ServiceRequestListener::priority));
    return result;
  }
}
