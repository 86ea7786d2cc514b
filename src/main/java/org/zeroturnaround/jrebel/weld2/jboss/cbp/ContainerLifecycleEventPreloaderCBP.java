/*
 * Guards the preloading of container lifecycle events. The original preloadContainerLifecycleEvent
 * is copied as jrPreloadContainerLifecycleEvent, and its own body becomes a wrapper that forwards
 * all arguments only while executor is not shut down.
 */
package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ContainerLifecycleEventPreloaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("preloadContainerLifecycleEvent");
    try {
      // If the copy already exists, addMethod throws DuplicateMemberException before setBody runs.
      // The catch then leaves the method as it is, so a second pass never wraps the wrapper.
      ctClass.addMethod(CtNewMethod.copy(method, "jrPreloadContainerLifecycleEvent", ctClass, null));
      method.setBody("{"
          + "  if (!executor.isShutdown()) {"
          + "    jrPreloadContainerLifecycleEvent($$);"
          + "  }"
          + "}");
    } catch (DuplicateMemberException dme) {
      // ignore this
    }
  }
}
