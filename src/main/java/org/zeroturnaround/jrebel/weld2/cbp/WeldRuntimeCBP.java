/*
 * Makes the processed class implement JrWeldRuntime by adding jrGetDeploymentManager, which
 * returns its deploymentManager field. WeldBootstrapCBP reads the manager through this interface
 * after startContainer returns.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrWeldRuntime;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Implements JrWeldRuntime.
 */
public class WeldRuntimeCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the added method's source resolve WeldManager and the bootstrap types by
    // short name.
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.manager.api");

    addJrWeldRuntimeInterface(cp, ctClass);
  }

  /**
   * The interface is declared first, and the added method then supplies its implementation; if the
   * class has no deploymentManager field, compiling the method throws CannotCompileException.
   */
  private void addJrWeldRuntimeInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrWeldRuntime.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public WeldManager jrGetDeploymentManager() { " +
            " return this.deploymentManager;" +
            "}",
        ctClass
    ));
  }
}
