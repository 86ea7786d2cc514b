package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Clears Weld's cached BeanManagers after each getBeanManager call.
 */
public class WeldCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    try {
      // insertAfter runs on every normal return, so no getBeanManager call can reuse an entry
      // cached by an earlier one.
      ctClass.getDeclaredMethod("getBeanManager").insertAfter("this.beanManagers.clear();");
    }
    catch (Exception e) {
      // the class is left unpatched if the method cannot be instrumented
    }
  }
}
