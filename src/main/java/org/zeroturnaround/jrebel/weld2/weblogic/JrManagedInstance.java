package org.zeroturnaround.jrebel.weld2.weblogic;

import org.zeroturnaround.jrebel.weld2.helper.JrSessionBeanInjectionTarget;

/**
 * An instance WebLogic injected, with what re-injecting it needs.
 */
public interface JrManagedInstance {

  /**
   * Null unless the injection target is a session bean's.
   */
  JrSessionBeanInjectionTarget jrGetInjectionTarget();

  Object jrGetCreationalContext();
}
