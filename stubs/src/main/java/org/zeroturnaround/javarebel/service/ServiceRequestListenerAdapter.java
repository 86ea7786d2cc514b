/* Stand-in for the host agent's SDK: a service request listener with a weak handle. */
package org.zeroturnaround.javarebel.service;

import java.lang.ref.WeakReference;

public abstract class ServiceRequestListenerAdapter implements ServiceRequestListener {
  /** Holds this adapter weakly; register it instead of the adapter, and remove the same instance. */
  public final ServiceRequestListener weak = new Weak(this);

  public void beforeRequest() throws Exception {
  }

  public ServiceRequestPriority priority() {
    return ServiceRequestPriority.DEFAULT;
  }

  /** Does nothing once the adapter is collected. */
  private static class Weak implements ServiceRequestListener {
    private final WeakReference<ServiceRequestListener> ref;

    Weak(ServiceRequestListener listener) {
      this.ref = new WeakReference<ServiceRequestListener>(listener);
    }

    public void beforeRequest() throws Exception {
      ServiceRequestListener l = ref.get();
      if (l != null) {
        l.beforeRequest();
      }
    }

    public ServiceRequestPriority priority() {
      ServiceRequestListener l = ref.get();
      return l != null ? l.priority() : ServiceRequestPriority.DEFAULT;
    }
  }
}
