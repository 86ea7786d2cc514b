package org.zeroturnaround.jrebel.core.weld;

/**
 * Marks a Weld bean store.
 */
public interface JrBeanStore {
}
