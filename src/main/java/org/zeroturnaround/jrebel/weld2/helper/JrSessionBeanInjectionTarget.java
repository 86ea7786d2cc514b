package org.zeroturnaround.jrebel.weld2.helper;

import org.jboss.weld.bean.SessionBean;

/**
 * Interface to determine that we have a injection target that can be reloaded only by reinjection.
 * 
 */
public interface JrSessionBeanInjectionTarget {

	SessionBean<?> getBean();

	/**
	 * Reloads an existing instance by injecting into it again.
	 */
	void jrReinject(Object instance, Object ctx);
	
}
