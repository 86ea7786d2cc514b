/*
 * Hands out a JrEJbDescriptors object so callers can add descriptors in bulk.
 */
package org.jboss.weld.ejb;

public interface JrEjbSupport {

    JrEJbDescriptors getEjbDescriptors();
}
