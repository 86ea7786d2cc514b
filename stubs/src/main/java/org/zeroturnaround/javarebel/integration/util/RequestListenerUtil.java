/* Stand-in for the host agent's SDK: request listener wrappers. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.RequestListener;

public class RequestListenerUtil {
  /** Runs the listener under the context loader current now, with the listener's priority. */
  public static RequestListener bindContextClassLoader(final RequestListener listener) {
    final ClassLoader bound = MiscUtil.getContextClassLoader();
    return new RequestListener() {
      private <T> T run(Callable<T> call) throws Exception {
        ClassLoader previous = MiscUtil.setContextClassLoader(bound);
        try {
          return call.call();
        } finally {
          MiscUtil.setContextClassLoader(previous);
        }
      }

      public boolean rawRequest(Object context, Object request, Object response) throws Exception {
        return run(() -> listener.rawRequest(context, request, response));
      }

      public void beforeRequest() throws Exception {
        run(() -> {
          listener.beforeRequest();
          return null;
        });
      }

      public void requestFinally() throws Exception {
        run(() -> {
          listener.requestFinally();
          return null;
        });
      }

      public int priority() {
        return listener.priority();
      }
    };
  }
}
