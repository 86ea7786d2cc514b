/*
 * Makes the processed bean store class implement JrBeanStore. No methods are added, so the
 * interface's methods must already be present in that class.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrBeanStore;

public class BeanStoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
            throws Exception {
      ctClass.addInterface(cp.get(JrBeanStore.class.getName()));
    }

}
