/* Stand-in for the host agent itself: the request events it fires around an application's requests. */
package standin.host;

import java.util.List;
import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestListener;

/**
 * Changed classes are reloaded before each request, then the request listeners run, higher
 * priority first.
 */
public class Requests {

  /** One service (non-HTTP) request: the service listeners, CDI first, then the work. */
  public static <T> T serviceRequest(Callable<T> work) throws Exception {
    Reloads.checkForChanges();
    for (ServiceRequestListener listener : ServiceRequestIntegrationFactory.getInstance().getRequestListeners()) {
      try {
        listener.beforeRequest();
      } catch (Exception e) {
        Agent.log.error("Service request listener " + listener + " failed", e);
      }
    }
    return work.call();
  }

  /**
   * Before an HTTP request to a servlet context: rawRequest, then beforeRequest, of the global and
   * the context's listeners. True when a rawRequest has answered the request itself.
   */
  public static boolean beginHttpRequest(Object context, Object request, Object response) throws Exception {
    Reloads.checkForChanges();
    List<RequestListener> listeners = RequestIntegrationFactory.getInstance().getRequestListeners(context);
    for (RequestListener listener : listeners) {
      if (listener.rawRequest(context, request, response)) {
        return true;
      }
    }
    for (RequestListener listener : listeners) {
      listener.beforeRequest();
    }
    return false;
  }

  /** At the end of every HTTP request, answered or failed. */
  public static void endHttpRequest(Object context) throws Exception {
    for (RequestListener listener : RequestIntegrationFactory.getInstance().getRequestListeners(context)) {
      listener.requestFinally();
    }
  }
}
