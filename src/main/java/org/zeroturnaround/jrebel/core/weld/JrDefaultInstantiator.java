package org.zeroturnaround.jrebel.core.weld;

/**
 * A Weld DefaultInstantiator that can look up its constructor again after its class changed.
 */
public interface JrDefaultInstantiator {

  void jrReload();
}
