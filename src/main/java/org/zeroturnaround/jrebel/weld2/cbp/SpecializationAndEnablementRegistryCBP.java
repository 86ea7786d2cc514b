/*
 * Adapts Weld's specialization and enablement registry for reloads. It exposes
 * isSpecializedInAnyBeanDeployment through an Object-typed method of
 * JrSpecializationAndEnablementRegistry and stops cleanupAfterBoot from clearing state. The import
 * step must run before the new method is compiled, since its body casts to Bean by simple name.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrSpecializationAndEnablementRegistry;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class SpecializationAndEnablementRegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // import used classes
    JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("isSpecializedInAnyBeanDeployment"));

    // implement JrSpecializationAndEnablementRegistry interface
    ctClass.addInterface(cp.get(JrSpecializationAndEnablementRegistry.class.getName()));

    // implement jrIsSpecializedInAnyBeanDeployment method
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsSpecializedInAnyBeanDeployment(Object bean) { "
                                       + " return isSpecializedInAnyBeanDeployment((Bean) bean);"
                                       + "}",
                                       ctClass));

    // remove clear() calls from cleanupAfterBoot()
    try {
      // When the class declares no cleanupAfterBoot, getDeclaredMethod throws NotFoundException,
      // which is swallowed so the interface and method added above stay in effect.
      CtMethod method = ctClass.getDeclaredMethod("cleanupAfterBoot");
      method.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // Every call named clear inside cleanupAfterBoot is dropped regardless of its receiver,
          // so collections filled during boot keep their entries after the method runs.
          if ("clear".equals(m.getMethodName())) {
            m.replace("");
          }
        }

      });
    } catch (NotFoundException e) {
      // ignore, the method is not present
    }

  }

}
