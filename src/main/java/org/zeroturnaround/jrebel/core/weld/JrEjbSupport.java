package org.zeroturnaround.jrebel.core.weld;

/**
 * Exposes the EJB descriptors of Weld's EJB support.
 */
public interface JrEjbSupport {

  JrEJbDescriptors getEjbDescriptors();
}
