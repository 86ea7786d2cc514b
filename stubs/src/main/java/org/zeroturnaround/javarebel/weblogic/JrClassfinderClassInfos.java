/* Stand-in for the host agent's SDK: what the host adds to WebLogic's class info finder. */
package org.zeroturnaround.javarebel.weblogic;

public interface JrClassfinderClassInfos {
  boolean canReinitializeClassInfos();

  void jrReinitializeClassInfos();

  void jrSoftReinitializeClassInfos();
}
