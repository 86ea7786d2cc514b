/*
 * Extends Weld's deployment archive contract with hooks that clear resolver caches and per-class
 * interceptor model entries, register interceptor models and decorators, and look up beans by
 * interceptor class name or decorator class. It also exposes the bean list, an enabled check and
 * observer registration.
 */
package org.jboss.weld.bootstrap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;
import org.zeroturnaround.javarebel.weld.JrBasicBeanManagerImpl;

public interface JrBeanManagerImpl extends BeanDeploymentArchive, JrBasicBeanManagerImpl {
	
	void jrClearResolverCaches();

	void jrClearInterceptorModelRegistry(Class<?> beanClass);
	
	/**
	 * The interceptor model arrives as a plain Object, so callers need no compile-time type for
	 * it.
	 */
	void registerInterceptorModel(Object interceptorModel, InterceptionModel newInterceptionModel);
	
	void registerDecorators(Object bean, List decorators);
	
	Map<String, Set<Class<?>>> getBeansByInterceptorClassName();
	
	Map<String, Set<Bean<?>>> getBeansByDecoratorClass(); 
	
	List<Bean<?>> getBeans();

	boolean isBeanEnabled(Object bean);

	void jrAddObserver(ObserverInitializationContext<?, ?> observerInitializer);

}
