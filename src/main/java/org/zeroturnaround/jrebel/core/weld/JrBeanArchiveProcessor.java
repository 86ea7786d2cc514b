package org.zeroturnaround.jrebel.core.weld;

import java.util.Set;

/**
 * Finds the bean, decorator and interceptor classes of an implicit bean archive again.
 */
public interface JrBeanArchiveProcessor {

  Set<String> jrGetImplicitBeanClasses(Object deploymentUnit);
}
