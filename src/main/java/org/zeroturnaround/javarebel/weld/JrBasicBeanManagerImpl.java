package org.zeroturnaround.javarebel.weld;

import java.util.List;

/**
 * The members BeanManagerImplCBP adds to the bean manager besides those of JrBeanManagerImpl.
 */
public interface JrBasicBeanManagerImpl {

  List getReinjectableJCDIs();

  void markDirty(Class klass);
}
