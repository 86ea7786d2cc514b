/* Stand-in for the host agent's SDK: the request listeners, global and per servlet context. */
package org.zeroturnaround.javarebel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class RequestIntegration {
  private final List<RequestListener> global = new ArrayList<RequestListener>();
  private final Map<RebelServletContext, List<RequestListener>> byContext = new WeakIdentityHashMap<RebelServletContext, List<RequestListener>>();

  public synchronized void addRequestListener(RequestListener listener) {
    global.add(listener);
  }

  /** Called only for requests to that context. */
  public synchronized void addRequestListener(RebelServletContext context, RequestListener listener) {
    List<RequestListener> list = byContext.get(context);
    if (list == null) {
      list = new ArrayList<RequestListener>();
      byContext.put(context, list);
    }
    list.add(listener);
  }

  /** Removes the instance from every registration. */
  public synchronized void removeRequestListener(RequestListener listener) {
    global.removeIf(l -> l == listener);
    for (List<RequestListener> list : byContext.values()) {
      list.removeIf(l -> l == listener);
    }
  }

  /** The global listeners and those of the context (which may be null); higher priority first. */
  public synchronized List<RequestListener> getRequestListeners(Object context) {
    List<RequestListener> result = new ArrayList<RequestListener>(global);
    List<RequestListener> forContext = context == null ? null : byContext.get(context);
    if (forContext != null) {
      result.addAll(forContext);
    }
    result.sort(Comparator.comparingInt(RequestListener::priority).reversed());
    return result;
  }
}
