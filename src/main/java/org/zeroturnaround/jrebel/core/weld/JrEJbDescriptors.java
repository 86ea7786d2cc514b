package org.zeroturnaround.jrebel.core.weld;

/**
 * Weld's EJB descriptors, to which descriptors found by a rescan are added.
 */
public interface JrEJbDescriptors {

  void addAll(Iterable ejbDescriptors);
}
