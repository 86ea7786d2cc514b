/*
 * Declares a single reload hook that takes a CDI Bean of any type.
 */
package org.jboss.weld.bean.proxy;

import javax.enterprise.inject.spi.Bean;

public interface JrClientProxyProvider {
	
	void reload(Bean<?> bean);

}
