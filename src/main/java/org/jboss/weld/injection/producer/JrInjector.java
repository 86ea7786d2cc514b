package org.jboss.weld.injection.producer;

/**
 * An injector that rebuilds its injection points after its class changed.
 */
public interface JrInjector {

  void jrReload();
}
