/*
 * Instruments a servlet listener so that, after contextInitialized finishes, it passes the servlet
 * context and its beanManager field to Weld2Reloader.addRequestListener.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

/**
 * Registers the JRebel request listener when the servlet context is initialized.
 */
public class WeldInitialListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // getSuperclass reads the direct superclass name from the class file; classes extending
    // WeldInitialListener directly are left unchanged.
    if (!"org.jboss.weld.servlet.WeldInitialListener".equals(ctClass.getClassFile().getSuperclass())) {
      // $1 is the event argument, and the cast requires its servlet context to be a
      // RebelServletContext.
      ctClass.getDeclaredMethod("contextInitialized")
          .insertAfter(Weld2Reloader.class.getName() + ".addRequestListener((RebelServletContext) $1.getServletContext(), beanManager);");
    }
  }
}
