/*
 * Declares reprocessing an existing instance with a creational context and bean manager, returning
 * an Object.
 */
package org.jboss.weld.injection.producer;

import javax.enterprise.context.spi.CreationalContext;

import org.jboss.weld.manager.BeanManagerImpl;

public interface JrInstantiator {
	
	Object reprocess(CreationalContext<?> cci, BeanManagerImpl beanManagerImpl, Object instance);

}
