/*
 * Rewrites the bytecode of a class's getResources method with Javassist so that its nested
 * getResources calls on class loaders check a runtime flag. When the flag is active, the result
 * comes from the integration's transparent resources; otherwise the original call runs unchanged.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * This class allows to activate transparent resources using the {@link MonitorUtil}
 * mechanism.
 *
 */
public class WeldResourceLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Key that the injected code passes to MonitorUtil.isActive, so the substitution can be switched
   * on or off at runtime per call.
   */
  public static final String TRANSPARENT_RESOURCE_KEY = "jrWeldLoadTransparent";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
          throws Exception {
    // The imported packages let the injected source name MonitorUtil and IntegrationFactory
    // without qualification.
    CBPs.process(cp, ctClass)
        .importPackage("org.zeroturnaround.javarebel")
        .importPackage("org.zeroturnaround.javarebel.integration.util")
        .instrument("getResources", new ExprEditor() {
          @Override
          public void edit(MethodCall m)
                  throws CannotCompileException {
            // Matches by substring, so a call qualifies when its declaring class name contains
            // "ClassLoader" anywhere.
            if (m.getMethodName().equals("getResources") && m.getClassName().contains("ClassLoader")) {
              // $0 is the call's target, $1 its first argument, $_ the value the call yields, and
              // $proceed($$) performs the original call with all its arguments.
              m.replace("if (MonitorUtil.isActive(\"" + TRANSPARENT_RESOURCE_KEY + "\")) {" +
                        "  $_ = IntegrationFactory.getInstance().getTransparentResources($0, $1);" +
                        "} else {" +
                        "  $_ = $proceed($$);" +
                        "}");
            }
          }
        });
  }
}
