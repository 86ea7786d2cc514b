/*
 * Adds to an instantiator class a reprocess method that runs a copy of newInstance's body but
 * hands back an already existing object in place of a newly created one. It also marks the class
 * as implementing JrInstantiator.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.injection.producer.JrInstantiator;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class InterceptorApplyingInstantiatorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    
    // Imported so the source of the three-argument overload below can name CreationalContext and
    // BeanManagerImpl unqualified.
    cp.importPackage("javax.enterprise.context.spi");
    cp.importPackage("org.jboss.weld.manager");
    ctClass.addInterface(cp.get(JrInstantiator.class.getName()));

    CtMethod newInstance = ctClass.getDeclaredMethod("newInstance");

    CtMethod reprocess = CtNewMethod.copy(newInstance, "reprocess", ctClass, null);
    reprocess.addParameter(cp.get(Object.class.getName()));
    // The appended Object parameter becomes a local named existingObject, which the replacement
    // below returns.
    JavassistUtil.addLocalForParameter(reprocess, reprocess.getParameterTypes().length, "existingObject");
    ctClass.addMethod(reprocess);
    reprocess.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("newInstance".equals(m.getMethodName())) {
          // Each newInstance call inside the copied body now yields the passed object instead of
          // constructing one.
          m.replace("$_ = existingObject;");
        }
      }
    });

    // Four parameters means newInstance took three, so reprocess has the form reprocess(cc,
    // beanManager, x, existingObject).
    if (reprocess.getParameterTypes().length == 4) {
      // Three-argument overload that passes null for the missing argument
      ctClass.addMethod(CtMethod.make("public Object reprocess(CreationalContext cc, BeanManagerImpl beanManager, Object instance) {" +
          "  return reprocess(cc, beanManager, null, instance);" +
          "}", ctClass));
    }
  }
}
