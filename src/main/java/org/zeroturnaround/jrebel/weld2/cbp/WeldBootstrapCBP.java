/*
 * Instruments a bootstrap class so that a Weld2Reloader is created when startContainer runs and
 * destroyed when shutdown runs. It handles two class shapes. If the class declares a weldStartup
 * field, it keeps a copy of that delegate, hooks the three-argument startContainer, and reads the
 * deployment manager through JrWeldRuntime. Otherwise the class is made to implement
 * JrWeldBootstrap itself, and the two-argument startContainer is hooked. In both shapes the
 * reloader goes into the deployment's services before startup and receives the manager after
 * startup.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.JrWeldRuntime;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;
import org.zeroturnaround.jrebel.weld2.helper.BootstrapHelper;

/**
 * Creates the Weld2Reloader on container start and destroys it on shutdown.
 */
public class WeldBootstrapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Parameter types of startContainer in the delegating shape; cp.get resolves each name, so
   * lookup throws NotFoundException if the class has no method with exactly these types.
   */
  private static final String[] START_CONTAINER_METHOD_SIGNATURE_21 = {
      String.class.getName(),
      "org.jboss.weld.bootstrap.api.Environment",
      "org.jboss.weld.bootstrap.spi.Deployment"
  };

  /**
   * Two-parameter form, where Deployment is the second argument and so is referenced as $2 rather
   * than $3.
   */
  private static final String[] START_CONTAINER_METHOD_SIGNATURE_20 = {
      "org.jboss.weld.bootstrap.api.Environment",
      "org.jboss.weld.bootstrap.spi.Deployment"
  };

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Map, LoggerFactory,
    // WeldStartup, Container and JrWeldRuntime; without them Javassist cannot compile the
    // snippets.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap.WeldStartup");
    cp.importPackage("org.jboss.weld.Container");
    cp.importPackage("org.jboss.weld.ContainerState");
    cp.importPackage(Deployment.class.getName());
    cp.importPackage(Weld2Reloader.class.getName());
    cp.importPackage(BootstrapHelper.class.getName());
    cp.importPackage(JrWeldRuntime.class.getName());
    cp.importPackage(JrWeldBootstrap.class.getName());

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    // A per-instance reloader reference, shared by the startContainer and shutdown injections.
    ctClass.addField(CtField.make("private Weld2Reloader _reloader;", ctClass));
    if (JavassistUtil.hasDeclaredField(ctClass, "weldStartup")) {
      ctClass.addField(CtField.make("private WeldStartup _weldStartup;", ctClass));
      // Copies the delegate into _weldStartup once construction finishes, so the startContainer
      // code can cast it to JrWeldBootstrap.
      CBPs.process(cp, ctClass).insertAfterLeafCtors(
          "_weldStartup = weldStartup;"
      );
      CtMethod startContainerMethod = ctClass.getDeclaredMethod("startContainer", cp.get(START_CONTAINER_METHOD_SIGNATURE_21));
      // Runs before the original body, so the reloader is already in the Deployment's (third
      // argument) service registry, keyed by its runtime class, while startup proceeds.
      startContainerMethod.insertBefore(
          "_reloader = new Weld2Reloader(new BootstrapHelper((JrWeldBootstrap) _weldStartup));" +
              "$3.getServices().add(_reloader.getClass(), _reloader);"
      );
      // Runs only after a normal return, when weldRuntime has been set; the cast relies on that
      // object implementing JrWeldRuntime, which WeldRuntimeCBP adds.
      startContainerMethod.insertAfter(
          "_reloader.setWeldManager(((JrWeldRuntime) weldRuntime).jrGetDeploymentManager());"
      );

      // The later insertBefore at the end of process is placed ahead of this one, so at shutdown
      // the reloader is destroyed first and the delegate is cleared afterwards.
      ctClass.getDeclaredMethod("shutdown").insertBefore(
          "_weldStartup = null;"
      );
    }
    else {
      // The interface must be added first, because the snippet below passes this to
      // BootstrapHelper as a JrWeldBootstrap.
      implementJrWeldBootstrap(cp, ctClass);
      CtMethod startContainerMethod = ctClass.getDeclaredMethod("startContainer", cp.get(START_CONTAINER_METHOD_SIGNATURE_20));
      startContainerMethod.insertBefore(
          "_reloader = new Weld2Reloader(new BootstrapHelper(this));" +
              "$2.getServices().add(_reloader.getClass(), _reloader);"
      );
      startContainerMethod.insertAfter(
          "_reloader.setWeldManager(deploymentManager);"
      );
    }

    // The null check covers a shutdown without a prior startContainer, and resetting the field
    // makes a second shutdown a no-op.
    ctClass.getDeclaredMethod("shutdown").insertBefore(
        "if (_reloader != null) { " +
            " _reloader.destroy();" +
            " _reloader = null;" +
            "}"
    );
  }

  /**
   * Adds JrWeldBootstrap methods that read the class's own deployment and beanDeployments fields;
   * jrDeployBeans calls deployBeans and then marks the Container instance INITIALIZED.
   */
  private void implementJrWeldBootstrap(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrWeldBootstrap.class.getName()));
    ctClass.addMethod(CtMethod.make(
        "public Deployment jrGetDeployment() { " +
            " return this.deployment;" +
            "}",
        ctClass
    ));
    ctClass.addMethod(CtMethod.make(
        "public void jrDeployBeans() { " +
            " deployBeans(); " +
            " Container.instance().setState(ContainerState.INITIALIZED);" +
            "}",
        ctClass
    ));
    ctClass.addMethod(CtMethod.make(
        "public Map jrGetBdMap() { " +
            " return beanDeployments;" +
            "}",
        ctClass
    ));
  }

}
