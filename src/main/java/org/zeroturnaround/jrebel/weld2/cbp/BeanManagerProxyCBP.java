/*
 * Rewrites a bean-manager proxy class at load time so that its container-check methods wait while
 * a Weld2Reloader reload is in progress. Constructors store the reloader taken from the manager's
 * services in a weak reference field, and the injected check waits on that reloader's lock.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.lang.ref.WeakReference;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class BeanManagerProxyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Using a WeakReference means the proxy does not keep the reloader reachable.
    CBPs.process(cp, ctClass)
        .importClass(WeakReference.class)
        .addField("private WeakReference reloaderRef;")
        .insertAfterLeafCtors("{" +
            "  reloaderRef = new WeakReference(manager.getServices().get(" + Weld2Reloader.class.getName() + ".class));" +
            "}");

    // A null reloader, whether the services lookup returned none or it was collected, lets the
    // check proceed without waiting.
    String reloadWaitCheck = "{" +
        Weld2Reloader.class.getName() + " reloader = (" +
        Weld2Reloader.class.getName() + ")reloaderRef.get();" +
        "  if (reloader != null) {" +
        "    reloader.getReloadLock().waitIfReloading();" +
        "  }" +
        "}";

    // skipIfNoMethod makes each block do nothing when that method is absent, so both method names
    // are handled.
    CBPs.process(cp, ctClass)
        .skipIfNoMethod("checkContainerValidated")
        .insertBefore("checkContainerValidated", reloadWaitCheck);

    // some versions use checkContainerState instead
    CBPs.process(cp, ctClass)
        .skipIfNoMethod("checkContainerState")
        .insertBefore("checkContainerState", new CtClass[] {
                cp.get(String.class.getName()),
                cp.get("org.jboss.weld.ContainerState")
            },
            reloadWaitCheck)
        .insertBefore("checkContainerState", new CtClass[] { cp.get(String.class.getName()) }, reloadWaitCheck);

  }
}
