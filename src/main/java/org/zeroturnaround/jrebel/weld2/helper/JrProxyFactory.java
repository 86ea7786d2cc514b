/*
 * A refreshable proxy factory that exposes the class loader for proxies and produces proxy class
 * bytes for a proxied class name.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import org.zeroturnaround.javarebel.util.RefreshableBytecodeFactory;

/**
 * Proxy factory
 * 
 */
public interface JrProxyFactory extends RefreshableBytecodeFactory {

	ClassLoader getClassloader();
	
	byte[] jrCreateProxy(String proxiedClassName) throws Exception;
	
}
