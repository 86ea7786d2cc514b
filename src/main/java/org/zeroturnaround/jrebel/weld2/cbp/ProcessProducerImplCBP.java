/*
 * Patches three methods of the loaded class: getProducer, setProducer and getAnnotatedMember.
 * Inside each, every call to checkWithinObserverNotification is wrapped so that it runs only when
 * MonitorUtil.isActive("myfaces-flows") returns false. The util package is imported first so the
 * injected source can name MonitorUtil without qualifying it.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ProcessProducerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    patch(ctClass, "getProducer");
    patch(ctClass, "setProducer");
    patch(ctClass, "getAnnotatedMember");
  }

  /**
   * Fails with NotFoundException if the class does not declare the named method, which aborts the
   * whole process call.
   */
  private void patch(CtClass ctClass, String name) throws NotFoundException, CannotCompileException {
    CtMethod method = ctClass.getDeclaredMethod(name);
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Only calls with this exact name are rewritten; $proceed($$) forwards the original
        // arguments unchanged, so when the monitor is inactive the behaviour is the same as
        // before.
        if ("checkWithinObserverNotification".equals(m.getMethodName())) {
          m.replace(
              "if (!MonitorUtil.isActive(\"myfaces-flows\")) {" +
              "  $_ = $proceed($$);" +
              "}"
          );
        }
      }
    });
  }

}
