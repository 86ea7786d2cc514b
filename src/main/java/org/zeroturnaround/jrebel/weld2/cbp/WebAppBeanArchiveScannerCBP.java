/*
 * Wraps every getRealFile call inside the scanner's scan method with enter and exit calls on
 * MiscIntegrationFactory's servlet context resource monitor.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WebAppBeanArchiveScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Needed so the replacement code can name MiscIntegrationFactory unqualified.
    cp.importPackage("org.zeroturnaround.javarebel");

    // enable servlet context resource monitoring
    CtMethod scanMethod = ctClass.getDeclaredMethod("scan");
    // Only calls made directly in scan's body are rewritten; a scan with no getRealFile calls is
    // left as it was.
    scanMethod.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // The finally block makes exit run even when getRealFile throws, so enter and exit stay
        // paired.
        if ("getRealFile".equals(m.getMethodName())) {
          m.replace("MiscIntegrationFactory.getInstance().enterServletContextResourceMonitor();"
                    + "try { "
                    + "  $_ = $proceed($$);"
                    + "} finally { "
                    + "  MiscIntegrationFactory.getInstance().exitServletContextResourceMonitor(); "
                    + "}");
        }
      }

    });
  }

}
