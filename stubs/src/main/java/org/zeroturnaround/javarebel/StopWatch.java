/* Stand-in for the host agent's SDK: times a named section. */
package org.zeroturnaround.javarebel;

public interface StopWatch {
  void stop();
}
