/*
 * Describes a reloadable bean by its manager, class, id, qualifiers and injection points, with
 * dirty-flag methods plus reload and reinject operations.
 */
package org.jboss.weld.bootstrap;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.enterprise.JrInjectionPoint;

public interface JrReloadable {
	
	BeanManagerImpl getBeanManager();

	Class<?> getBeanClass();

	String getId();

	Set<Annotation> getQualifiers();

	Set<JrInjectionPoint> getInjectionPoints();

	boolean jrIsDirty();

	void jrMarkDirty();

	void jrReload();

	void jrReinject();
	
}
