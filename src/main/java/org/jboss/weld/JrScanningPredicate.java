package org.jboss.weld;

/**
 * Defines method for jrescan detection
 *
 */
public interface JrScanningPredicate {
    /**
     * Returns true if the predicate matches given object
     *
     */
    public boolean  test(Object obj);
}
