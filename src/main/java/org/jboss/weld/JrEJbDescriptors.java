package org.jboss.weld;

/**
 * Defines method for jrescan detection
 *
 */
public interface JrEJbDescriptors {
    /**
     * Method to register new beans after JR reload
     * 
     * @param ejbDescriptors
     */
    public void addAll(Iterable ejbDescriptors);

}
