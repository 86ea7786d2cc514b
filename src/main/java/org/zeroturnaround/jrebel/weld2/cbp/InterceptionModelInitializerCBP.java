/*
 * Instruments the init method of a Weld interception model initializer so that each put call
 * inside it also passes its key and model to the manager field, but only when that manager is a
 * JrBeanManagerImpl. The original put still runs first, and its result is returned unchanged.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Registers every interception model created in init with JrBeanManagerImpl.
 */
public class InterceptionModelInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.interceptor.spi.model");

    CtMethod m = ctClass.getDeclaredMethod("init");
    // Every call named put in init is rewritten, whatever its receiver. $1 and $2 are the
    // arguments of that put, and the snippet requires the second one to be an InterceptionModel
    // whenever manager is a JrBeanManagerImpl.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("put".equals(m.getMethodName())) {
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if (manager instanceof JrBeanManagerImpl) {" +
              "   ((JrBeanManagerImpl)manager).registerInterceptorModel($1, (InterceptionModel)$2);" +
              "  }" +
              "}");
        }
      }
    });
  }
}
