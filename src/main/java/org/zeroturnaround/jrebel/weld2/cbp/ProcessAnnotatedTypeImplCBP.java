/*
 * Patches Weld's ProcessAnnotatedType event implementation so that, while the weld-beforeRequest
 * monitor is active, replacing a type whose identifier is already marked modified is skipped.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ProcessAnnotatedTypeImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Classes without an originalAnnotatedType field are left unchanged, since the inserted check
    // reads that field.
    if (!JavassistUtil.hasDeclaredField(ctClass, "originalAnnotatedType")) {
      return;
    }

    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    CtClass annotatedTypeIdentifier = cp.get("org.jboss.weld.annotated.slim.AnnotatedTypeIdentifier");
    // Makes sure AnnotatedTypeIdentifier, fetched from the same pool, has the isModified method
    // that the inserted check calls.
    AnnotatedTypeIdentifierCBP.addIsModifiedWhenMissing(annotatedTypeIdentifier);
    // Skip replacing the type again while a request is being prepared and the type was already modified
    String skipSecondModification = "if (MonitorUtil.isActive(\"weld-beforeRequest\") && ((AnnotatedTypeIdentifier)originalAnnotatedType.getIdentifier()).isModified()) { " +
                                    "  return;" +
                                    "}";
    // The check is inserted into replaceAnnotatedType when the class declares it, and otherwise
    // into setAnnotatedType.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "replaceAnnotatedType")) {
      ctClass.getDeclaredMethod("replaceAnnotatedType").insertBefore(skipSecondModification);
    } else {
      ctClass.getDeclaredMethod("setAnnotatedType").insertBefore(skipSecondModification);
    }
  }
}
