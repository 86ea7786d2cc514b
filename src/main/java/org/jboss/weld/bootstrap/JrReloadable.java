package org.jboss.weld.bootstrap;

import org.jboss.weld.manager.BeanManagerImpl;

/**
 * Weld2Reloader calls jrReload only when jrIsDirty is true, and calls jrReinject afterwards.
 */
public interface JrReloadable {
	
	BeanManagerImpl getBeanManager();

	boolean jrIsDirty();

	void jrMarkDirty();

	void jrReload();

	void jrReinject();
	
}
