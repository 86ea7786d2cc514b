package org.zeroturnaround.jrebel.core.weld;

/**
 * Weld's beans.xml scanning predicate.
 */
public interface JrScanningPredicate {

  boolean test(Object obj);
}
