/*
 * Adds the JrScanningPredicate interface to the scanning predicate class. When the class does not
 * declare test, it also gains test(Object), which delegates to apply, so callers of the interface
 * can always use test.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.JrScanningPredicate;

public class ScanningPredicateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage(JrScanningPredicate.class.getName());
    ctClass.addInterface(cp.get(JrScanningPredicate.class.getName()));
    // A class that already declares test keeps its own method; adding a second one with the same
    // signature would fail.
    if (!isWeld3(ctClass)) {
      ctClass.addMethod(CtNewMethod.make(
          "public boolean test(Object className) {" +
          "  return apply(className); }",
          ctClass));
    }
  }

  /**
   * Checks only methods declared on this class; a test method inherited from a superclass does not
   * count.
   */
  private boolean isWeld3(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "test");
  }

}
