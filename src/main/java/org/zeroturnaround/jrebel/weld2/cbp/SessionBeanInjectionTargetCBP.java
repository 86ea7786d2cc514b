/*
 * Adds a jrReinject entry point to a Weld session bean injection target that forwards to its own
 * inject method, casting the untyped context argument to CreationalContext.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.helper.JrSessionBeanInjectionTarget;

public class SessionBeanInjectionTargetCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Imports the packages used in each inject signature so the generated body can write
    // CreationalContext by simple name; this must happen before the make call below.
    for (CtMethod inject : ctClass.getMethods()) {
      if (inject.getName().equals("inject")) {
        JavassistUtil.importSignatureUsedPackage(cp, inject);
      }
    }

    ctClass.addInterface(cp.get(JrSessionBeanInjectionTarget.class.getName()));

    ctClass.addMethod(CtMethod
        .make("public void jrReinject(Object object, Object creationalContext) { "
              + " inject(object, (CreationalContext) creationalContext);"
              + "}",
              ctClass));
  }

}
