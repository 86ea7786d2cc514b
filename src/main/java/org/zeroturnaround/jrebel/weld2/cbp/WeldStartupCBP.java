/*
 * Makes the processed class implement JrWeldBootstrap. It adds accessors for its deployment and
 * bean-deployment map, plus a method that deploys beans, sets the container to INITIALIZED, and
 * cleans up each bean deployer. It also forces the boolean property named by BEAN_INDEX_OPT_KEY to
 * false wherever addImplementationServices reads it.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrWeldBootstrap and disables the bean identifier index optimization.
 */
public class WeldStartupCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Compared against the key argument of each getBooleanProperty call in
   * addImplementationServices.
   */
  private static final String BEAN_INDEX_OPT_KEY = "org.jboss.weld.serialization.beanIdentifierIndexOptimization";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("java.util");
    cp.importPackage(Deployment.class.getName());

    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public Deployment jrGetDeployment() { " +
            " return this.deployment;" +
            "}",
        ctClass
    ));
    // The loop uses a raw Iterator and an explicit cast because Javassist's source compiler does
    // not accept generics or enhanced for loops.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrDeployBeans() { " +
            " deployBeans(); " +
            " getContainer().setState(org.jboss.weld.ContainerState.INITIALIZED); " +
            // clean up each bean deployer once the beans are deployed
            " for (Iterator it = getBeanDeployments().iterator(); it.hasNext();) { " +
            "   BeanDeployment beanDeployment = (BeanDeployment)it.next();" +
            "   beanDeployment.getBeanDeployer().cleanup();" +
            " }" +
            "}",
        ctClass
    ));
    // The map comes through bdaMapping, so that field's object must implement
    // JrBeanDeploymentArchiveMapping or the call fails with ClassCastException.
    ctClass.addMethod(CtNewMethod.make(
        "public Map jrGetBdMap() { " +
            " return ((JrBeanDeploymentArchiveMapping)bdaMapping).getBeanDeployments();" +
            "}",
        ctClass
    ));
    disableBeanIdentifierIndex(ctClass);
  }

  private void disableBeanIdentifierIndex(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // When addImplementationServices is absent, the class is processed without this change and
    // without an error.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "addImplementationServices")) {
      CtMethod method = ctClass.getDeclaredMethod("addImplementationServices");
      // Every getBooleanProperty call still runs; $1.get() reads its key, and only when the key
      // equals BEAN_INDEX_OPT_KEY is the result replaced with Boolean.FALSE, so all other
      // properties keep their values.
      method.instrument(new JavassistUtil.MethodCallReplaceEditor("getBooleanProperty",
          "$_ = $proceed($$); " +
              "if (\"" + BEAN_INDEX_OPT_KEY + "\".equals($1.get())) {" +
              "   $_ = Boolean.FALSE; " +
              "}"
      ));
    }
  }
}
