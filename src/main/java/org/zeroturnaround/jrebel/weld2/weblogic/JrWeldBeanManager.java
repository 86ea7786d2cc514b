package org.zeroturnaround.jrebel.weld2.weblogic;

/**
 * WebLogic's bean manager, able to inject an existing object again.
 */
public interface JrWeldBeanManager {

  void jrReinject(Object object, Object creationalContext);
}
