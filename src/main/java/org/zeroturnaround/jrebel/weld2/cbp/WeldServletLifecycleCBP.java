/*
 * Instruments the Weld servlet lifecycle's createDeployment so that each merged
 * WeldBeanDeploymentArchive gets a WeldBeanDeploymentArchiveUtil bound to the discovery strategy.
 * An added local records the receiver of the performDiscovery call. Later merge calls on
 * WeldBeanDeploymentArchive then construct the util from the merged archive, that recorded
 * strategy and the merge's second argument. If createDeployment is absent, the class is left
 * unmodified and a warning is logged.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeldServletLifecycleCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    CtMethod m;
    try {
      m = ctClass.getDeclaredMethod("createDeployment");
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("Weld2").warn("Old weld: method \"createDeployment\" not found");
      // Returning here leaves the class exactly as loaded.
      return;
    }

    // The local is typed Object and is cast to JrDiscoveryStrategy only where it is used in the
    // merge replacement.
    m.addLocalVariable("jrDiscoveryStrategyRef", cp.get(Object.class.getName()));
    // A local added through addLocalVariable is not initialised. Setting it to null at entry makes
    // the merge replacement's null check valid when no performDiscovery call ran first.
    m.insertBefore("jrDiscoveryStrategyRef = null;");

    m.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        // Only calls named performDiscovery, on any receiver class, and merge calls on
        // WeldBeanDeploymentArchive are rewritten; every other call in createDeployment stays
        // unchanged.
        if ("performDiscovery".equals(mc.getMethodName())) {
            // $0 is the call's receiver, so the strategy object is stored. $_ = $proceed($$) keeps
            // the original call and its result.
            mc.replace("jrDiscoveryStrategyRef = $0;"
            + "$_ = $proceed($$);");
        } else if("merge".equals(mc.getMethodName())
              && "org.jboss.weld.environment.deployment.WeldBeanDeploymentArchive".equals(mc.getClassName())){
          // creates a WeldBeanDeploymentArchiveUtil for the merged WeldBeanDeploymentArchive
          mc.replace(
              "$_ = $proceed($$);"
                  + "if (jrDiscoveryStrategyRef != null) {"
                  + "  new org.jboss.weld.WeldBeanDeploymentArchiveUtil("
                  + "      (org.zeroturnaround.jrebel.core.weld.deployment.JrWeldBeanDeploymentArchive) $_,"
                  + "      (org.zeroturnaround.jrebel.core.weld.deployment.JrDiscoveryStrategy) jrDiscoveryStrategyRef,"
                  + "      (java.util.Collection) $2);"
                  + "}");
        }
      }
    });

  }

}
