/*
 * Makes the shared context class implement JrAbstractSharedContext by adding jrGetBeanStore. That
 * method returns the class's own getBeanStore() result cast to JrBeanStore.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrAbstractSharedContext;
import org.zeroturnaround.jrebel.core.weld.JrBeanStore;

public class AbstractSharedContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The import lets the added source name JrBeanStore without its package, so it must precede
    // the CtNewMethod.make call.
    cp.importPackage(JrBeanStore.class.getName());

    ctClass.addInterface(cp.get(JrAbstractSharedContext.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public JrBeanStore jrGetBeanStore() {"
      + "  return (JrBeanStore)getBeanStore();"
      + "}", ctClass));
  }

}
