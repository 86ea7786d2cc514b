/*
 * Instruments a terminal listener so that getSessionContext returns null when the bean manager or
 * its instance is missing. In sessionDestroyed, an isActive call on a null target is treated as
 * true instead of being invoked.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Guards the terminal listener against a missing bean manager or session context.
 */
public class WeldTerminalListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This check runs before the original body, so no code in the method sees a null beanManager
    // or a null instance.
    ctClass.getDeclaredMethod("getSessionContext").insertBefore(
        "if (beanManager == null || beanManager.instance() == null) { " +
            " return null;" +
            "}"
    );
    // The editor visits every method call in sessionDestroyed and rewrites those named isActive,
    // whatever their declaring class.
    ctClass.getDeclaredMethod("sessionDestroyed").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isActive".equals(m.getMethodName())) {
          // $0 is the call's target: a null target yields true without a NullPointerException,
          // while a non-null one proceeds with its original arguments.
          m.replace(
              "if ($0 == null) { " +
                  " $_ = true;" +
                  "} else { " +
                  " $_ = $proceed($$);" +
                  "}"
          );
        }
      }
    });
  }

}
