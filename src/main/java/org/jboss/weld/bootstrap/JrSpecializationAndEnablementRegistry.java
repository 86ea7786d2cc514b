package org.jboss.weld.bootstrap;

/**
 * Callers pass the bean as Object, so implementations must cast it themselves.
 */
public interface JrSpecializationAndEnablementRegistry {

    /**
     * Check if was specialized in any of available BeanDeployments.
     * 
     */
    boolean jrIsSpecializedInAnyBeanDeployment(Object bean);

}
