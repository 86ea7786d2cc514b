/*
 * Stops the class from adding contexts while bean definitions are being reloaded, using a check
 * inserted at the start of addContext.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AfterBeanDiscoveryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * This is source text spliced into the inserted code; it compiles because the
   * org.zeroturnaround.javarebel package is imported before the insertion.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";
  
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2");
    cp.importPackage("java.util");
    cp.importPackage("javax.enterprise.inject.spi");
    
    CtMethod ctMethod = ctClass.getDeclaredMethod("addContext");
    // With no reloader, or outside a bean definition reload, the context is traced and the
    // original body runs. During a reload the method returns before adding anything.
    ctMethod.insertBefore(
        " Weld2Reloader reloader = Weld2Reloader.getInstance(getBeanManager());" +
        "if (reloader != null && reloader.isReloadingBeanDefinitions()) {" + 
        JR_LOG + ".trace(\"Skipped adding context during reload '\" + ((Object) $1).getClass().getName() + \"'.\");" + 
        "  return;" + 
        "} else {" + 
        JR_LOG + ".trace(\"Adding context '\" + ((Object) $1).getClass().getName() + \"' to \" + getBeanManager() + \".\");" + 
        "}");
  }
}
