package org.zeroturnaround.jrebel.core.weld;

/**
 * Exposes the bean store of a Weld shared context.
 */
public interface JrAbstractSharedContext {

  JrBeanStore jrGetBeanStore();
}
