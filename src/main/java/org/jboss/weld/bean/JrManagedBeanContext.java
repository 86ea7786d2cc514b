package org.jboss.weld.bean;

import java.lang.ref.WeakReference;

import javax.enterprise.context.spi.CreationalContext;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * The creational context and the context class loader a managed bean instance was created with.
 * Re-injection of the instance runs between enter and exit, under that class loader.
 */
public class JrManagedBeanContext {

  // Weak: the instance is only a weak key of the bean's map, and a dependent instance's creational
  // context reaches the instance through its parent's dependent instances.
  private final WeakReference<CreationalContext<?>> creationalContext;
  private final ClassLoader classLoader;
  private ClassLoader previousClassLoader;

  public JrManagedBeanContext(CreationalContext<?> creationalContext) {
    this.creationalContext = new WeakReference<CreationalContext<?>>(creationalContext);
    this.classLoader = MiscUtil.getContextClassLoader();
  }

  /**
   * Null once nothing else holds the creational context.
   */
  public Object getCreationalContext() {
    return creationalContext.get();
  }

  public void enter() {
    previousClassLoader = MiscUtil.setContextClassLoader(classLoader);
  }

  public void exit() {
    MiscUtil.setContextClassLoader(previousClassLoader);
    previousClassLoader = null;
  }
}
