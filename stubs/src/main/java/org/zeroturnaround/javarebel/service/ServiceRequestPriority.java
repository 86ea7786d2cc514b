/* Stand-in for the host agent's SDK: the order of service request listeners, first to last. */
package org.zeroturnaround.javarebel.service;

public enum ServiceRequestPriority {
  CDI,
  DEFAULT
}
