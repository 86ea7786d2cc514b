/* Stand-in for the host agent's SDK: a listener called before each service (non-HTTP) request. */
package org.zeroturnaround.javarebel.service;

public interface ServiceRequestListener {
  void beforeRequest() throws Exception;

  ServiceRequestPriority priority();
}
