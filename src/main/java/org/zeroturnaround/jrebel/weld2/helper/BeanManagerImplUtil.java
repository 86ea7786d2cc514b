/*
 * Static helpers that record which bean classes depend on which interceptor classes and which
 * beans on which decorator classes, and that choose which beans to replace when a new set of beans
 * arrives. Interceptor registration unwraps an annotated type to its Java class and keeps the
 * original object as that class's registry key. It then reads each interceptor's class
 * reflectively, through whichever accessor the metadata object offers. The caller owns the maps
 * that are passed in, and nothing here synchronizes them.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.annotated.slim.backed.BackedAnnotatedType;
import org.jboss.weld.annotated.slim.unbacked.UnbackedAnnotatedType;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrSpecializationAndEnablementRegistry;
import org.jboss.weld.interceptor.spi.metadata.InterceptorMetadata;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.core.weld.JrRIBean;

public class BeanManagerImplUtil {

	private static final Logger log = LoggerFactory.getLogger("Weld2");

	/**
	 * beanType must be a BackedAnnotatedType, an UnbackedAnnotatedType or a Class; anything else
	 * fails the cast in the else branch with a ClassCastException.
	 */
	public static void registerInterceptorModel(Object beanType, InterceptionModel model,
	    Map<String, Set<Class<?>>> beansByInterceptorClassName,
	    Map<Class<?>, Object> interceptorRegistryKeyByBeanClass) {
		log.trace("registerInterceptorModel for {}", beanType);
		if (beanType instanceof BackedAnnotatedType) {
			Class<?> javaClass = ((BackedAnnotatedType<?>) beanType).getJavaClass();
			// The annotated type stays the registry key, and beanType is replaced by its Java
			// class so the cast inside the loop succeeds.
			interceptorRegistryKeyByBeanClass.put(javaClass, beanType);
			beanType = javaClass;
		} else if (beanType instanceof UnbackedAnnotatedType) {
			Class<?> javaClass = ((UnbackedAnnotatedType<?>) beanType).getJavaClass();
			interceptorRegistryKeyByBeanClass.put(javaClass, beanType);
			beanType = javaClass;
		} else {
			interceptorRegistryKeyByBeanClass.put((Class<?>) beanType, beanType);
		}
		Set<InterceptorMetadata> interceptors = new HashSet<InterceptorMetadata>(model.getAllInterceptors());
		for (InterceptorMetadata interceptorMetadata : interceptors) {
			Class<?> interceptorClass = extractInterceptorClass(interceptorMetadata);
			// Metadata whose class cannot be read is skipped, so the remaining interceptors are
			// still registered.
			if (interceptorClass == null) {
				continue;
			}
			String interceptorClassName = interceptorClass.getName();
			Set<Class<?>> beanClasses = beansByInterceptorClassName.get(interceptorClassName);
			if (beanClasses == null) {
				beanClasses = new HashSet<Class<?>>();
				beansByInterceptorClassName.put(interceptorClassName, beanClasses);
			}
			beanClasses.add((Class<?>) beanType);
		}
	}

	/**
	 * Each decorator must implement JrReloadable or the cast throws. The bean object itself, not
	 * its class, is grouped under the decorator's class name, and an empty list changes nothing.
	 */
	public static void registerDecorators(Object bean, List<Object> decorators,
	    Map<String, Set<Object>> beansByDecoratorClass) {
		log.trace("Registering decorators {} for {}", decorators, bean);
		for (Object decorator : decorators) {
			String decoratorClass = ((JrReloadable) decorator).getBeanClass().getName();
			Set<Object> beans = beansByDecoratorClass.get(decoratorClass);
			if (beans == null) {
				beans = new HashSet<Object>();
				beansByDecoratorClass.put(decoratorClass, beans);
			}
			beans.add(bean);
		}
	}

	/**
	 * Tries getInterceptorClass first, whose result is then asked for getJavaClass, and falls back
	 * to a getJavaClass method on the metadata itself. If neither method exists, it logs a warning
	 * and returns null.
	 */
	private static Class<?> extractInterceptorClass(InterceptorMetadata metadata) {
		Method method = null;
		try {
			method = metadata.getClass().getMethod("getInterceptorClass");
			return extractInterceptorClass2021(metadata, method);
		} catch (NoSuchMethodException nsme) {
			try {
				method = metadata.getClass().getMethod("getJavaClass");
				return extractInterceptorClass22(metadata, method);
			} catch (NoSuchMethodException nsme2) {
				log.warn("Unable to extract interceptor class name form InterceptorMetadata " + metadata);
				return null;
			}
		}
	}

	/**
	 * Reflective failures are logged and give null. A null intermediate interceptor would raise a
	 * NullPointerException, which is not caught here.
	 */
	private static Class<?> extractInterceptorClass2021(InterceptorMetadata metadata, Method method) {
		try {
			Object interceptor = method.invoke(metadata);
			Method method2 = interceptor.getClass().getMethod("getJavaClass");

			return (Class<?>) method2.invoke(interceptor);
		} catch (IllegalAccessException e) {
			log.error("Extract interceptor class name form InterceptorMetadata " + metadata + " encountered error", e);
		} catch (InvocationTargetException e) {
			log.error("Extract interceptor class name form InterceptorMetadata " + metadata + " encountered error", e);
		} catch (NoSuchMethodException e) {
			log.error("Extract interceptor class name form InterceptorMetadata " + metadata + " encountered error", e);
		}
		return null;
	}

	private static Class<?> extractInterceptorClass22(InterceptorMetadata metadata, Method method) {
		try {
			return (Class<?>) method.invoke(metadata);
		} catch (IllegalAccessException e) {
			log.error("Extract interceptor class name form InterceptorMetadata " + metadata + " encountered error", e);
		} catch (InvocationTargetException e) {
			log.error("Extract interceptor class name form InterceptorMetadata " + metadata + " encountered error", e);
		}
		return null;
	}

	/**
	 * Only beans of reloadable classes count. A new bean equal to one already in beanSet is marked
	 * for removal, and a new bean not in beanSet counts as added. For each added bean, every
	 * existing reloadable JrReloadable bean whose class is a supertype of the added class and that
	 * the registry reports as specialized is also marked. For example, adding a bean of class B
	 * extends A marks such an existing bean of class A.
	 */
	public static Set<JrRIBean> getBeansToRemove(JrSpecializationAndEnablementRegistry registry,
			Set<JrRIBean> beanSet, Collection<JrRIBean> newBeans) {
		Set<JrRIBean> beansToRemove = new HashSet<JrRIBean>();
		Set<JrRIBean> beansToAdd = new HashSet<JrRIBean>();
		for (JrRIBean bean : newBeans) {
			// check if we also contain new bean with such name
			Class<?> beanClass = bean.getBeanClass();
			if (ReloaderFactory.getInstance().isReloadableClass(beanClass)) {
				if (beanSet.contains(bean)) {
					beansToRemove.add(bean);
				} else {
					beansToAdd.add(bean);
				}
			}
		}

		for (JrRIBean addedBean : beansToAdd) {
			log.info("Will add new bean {}, let's refresh all beans that have a field they can go into",
					addedBean);
			// if we have added a new bean, then we need to check all existing beans
			// if they contain an injection point that could potentially use newly added
			for (JrRIBean bean : beanSet) {
				// TODO - Fine control over the injection points
				if (bean instanceof JrReloadable
						&& (ReloaderFactory.getInstance().isReloadableClass(bean.getBeanClass()))
						&& bean.getBeanClass().isAssignableFrom(addedBean.getBeanClass())
						&& registry.jrIsSpecializedInAnyBeanDeployment(bean)) {
					beansToRemove.add(bean);
				}
			}
			// also reset the new bean so that it gets reinjected if someone already
			// requested it
			if (addedBean instanceof JrReloadable) {
				Weld2BeanReloadHelper.markInjectionPointDirty((JrReloadable) addedBean, Collections.emptySet());
			}
		}

		if (!beansToRemove.isEmpty()) {
			log.info("Will use new beans for {}", beansToRemove);
		}
		// The result holds only members of beanSet or beans equal to one there, so a purely new
		// bean is never returned.
		return beansToRemove;
	}
}
