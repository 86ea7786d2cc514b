/*
 * Instruments getBeanClassNames of the processed class. Each entries call inside it is rewritten:
 * while the companion monitor is active, its result passes through WLUtils.appendRebelClasses.
 * Otherwise the call behaves exactly as before.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.weblogic.WLUtils;

public class ModuleExtensionContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source below use simple names such as
    // JrInjectionArchiveCompanion.
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // Javassist throws when the class declares no such method, so processing fails rather than
    // silently skipping the edit.
    CtMethod getBeanClassNamesMethod = ctClass.getDeclaredMethod("getBeanClassNames");

    // $proceed($$) runs the original entries call with its own arguments, and $_ becomes the value
    // of the call expression.
    JavassistUtil.MethodCallReplaceEditor entriesEditor = new JavassistUtil.MethodCallReplaceEditor("entries", 
        "{" +
        "  if (!JrInjectionArchiveCompanion.isMonitorActive()) {" +
        "    $_ = $proceed($$);" +
        "  } else {" +
        "    $_ = " + WLUtils.class.getName() + ".appendRebelClasses($proceed($$));" +
        "  }" +
        "}"
        );
    getBeanClassNamesMethod.instrument(entriesEditor);
    
  }

}
