/*
 * Changes only the calls made inside visit and leaves the checked method untouched, so other
 * callers of that method are unaffected.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes the deployment visitor never report non-unique identifiers.
 */
public class DeploymentVisitorCBP extends CacheAwareJavassistClassBytecodeProcessor {
 
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The replacement source has no $proceed, so wherever the editor replaces a call, the original
    // call is not made and the expression yields false.
    ctClass.getDeclaredMethod("visit").instrument(
      new JavassistUtil.MethodCallReplaceEditor(
        "isNonuniqueIdentifierDetected",
        "$_ = false;"
      )
    );
  }

}
