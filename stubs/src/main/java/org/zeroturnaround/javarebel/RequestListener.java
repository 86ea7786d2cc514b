/* Stand-in for the host agent's SDK: a listener called around each HTTP request. */
package org.zeroturnaround.javarebel;

public interface RequestListener {
  /** Called first, with the container's context, request and response; false means continue. */
  boolean rawRequest(Object context, Object request, Object response) throws Exception;

  void beforeRequest() throws Exception;

  /** Called at the end of every request. */
  void requestFinally() throws Exception;

  /** Higher runs first. */
  int priority();
}
