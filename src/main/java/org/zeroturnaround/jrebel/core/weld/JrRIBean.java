package org.zeroturnaround.jrebel.core.weld;

/**
 * A Weld RIBean whose instances can be dropped from the bean store.
 */
public interface JrRIBean<T> {

  Class<?> getBeanClass();

  void jrCleanupFromBeanStore();
}
