package org.zeroturnaround.javarebel.weld;

/**
 * A bean manager that can be asked to rescan its archives.
 */
public interface JrWeldBeanManager {

  void jrRescan();
}
