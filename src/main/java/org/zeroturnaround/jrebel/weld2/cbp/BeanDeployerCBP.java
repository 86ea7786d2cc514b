/*
 * Resets disposer method data at the start of createProducersAndObservers, so each run of that
 * method starts without data left over from an earlier run.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * CBP for org.jboss.weld.bootstrap.BeanDeployer
 */
public class BeanDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.bootstrap");

    CtMethod createProducersAndObservers = ctClass.getDeclaredMethod("createProducersAndObservers");
    // Only a JrBeanDeployerEnvironment is reset; any other environment type goes straight to the
    // original body unchanged.
    createProducersAndObservers.insertBefore(
      "{"
      + "if (getEnvironment() instanceof JrBeanDeployerEnvironment) {"
      + "  LoggerFactory.getLogger(\"Weld2\").trace(\"Clearing disposer method data from BeanDeployerEnvironment\");"
      + "  ((JrBeanDeployerEnvironment)getEnvironment()).resetDisposerMethodData();"
      + "}}");
  }

}
