package org.zeroturnaround.jrebel.core.weld;

/**
 * Exposes the bean a parameter injection point has cached.
 */
public interface JrParameterInjectionPointImpl {

  Object jrGetCachedBean();
}
