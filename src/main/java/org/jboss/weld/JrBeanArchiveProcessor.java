package org.jboss.weld;

import java.util.Set;

/**
 * Defines method for jrescan detection
 *
 */
public interface JrBeanArchiveProcessor {
    /**
     * Returns set of bean (and decorator, interceptor) class names from provided bean archive anotation.
     *
     */
    public Set<String> jrGetImplicitBeanClasses(Object beanArchiveAnnotation);

}
