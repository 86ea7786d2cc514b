/*
 * Takes descriptors as a raw Iterable, so element types go unchecked.
 */
package org.jboss.weld.ejb;

public interface JrEJbDescriptors {
    void addAll(Iterable descriptors);
}
