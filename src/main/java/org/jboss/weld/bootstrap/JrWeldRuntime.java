package org.jboss.weld.bootstrap;

import org.jboss.weld.manager.api.WeldManager;

/**
 * Exposes the deployment manager of a Weld runtime.
 */
public interface JrWeldRuntime {

  WeldManager jrGetDeploymentManager();
}
