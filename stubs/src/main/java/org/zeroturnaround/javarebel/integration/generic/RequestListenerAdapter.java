/* Stand-in for the host agent's SDK: a request listener with no-op callbacks and a weak handle. */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.RequestListener;

public abstract class RequestListenerAdapter implements RequestListener {
  private final int priority;

  /** Holds this adapter weakly; register it instead of the adapter, and remove the same instance. */
  public final RequestListener weak;

  public RequestListenerAdapter() {
    this(0);
  }

  public RequestListenerAdapter(int priority) {
    this.priority = priority;
    this.weak = new Weak(this, priority);
  }

  public boolean rawRequest(Object context, Object request, Object response) throws Exception {
    return false;
  }

  public void beforeRequest() throws Exception {
  }

  public void requestFinally() throws Exception {
  }

  public int priority() {
    return priority;
  }

  /** Does nothing once the adapter is collected. */
  private static class Weak implements RequestListener {
    private final WeakReference<RequestListener> ref;
    private final int priority;

    Weak(RequestListener listener, int priority) {
      this.ref = new WeakReference<RequestListener>(listener);
      this.priority = priority;
    }

    public boolean rawRequest(Object context, Object request, Object response) throws Exception {
      RequestListener l = ref.get();
      return l != null && l.rawRequest(context, request, response);
    }

    public void beforeRequest() throws Exception {
      RequestListener l = ref.get();
      if (l != null) {
        l.beforeRequest();
      }
    }

    public void requestFinally() throws Exception {
      RequestListener l = ref.get();
      if (l != null) {
        l.requestFinally();
      }
    }

    public int priority() {
      return priority;
    }
  }
}
