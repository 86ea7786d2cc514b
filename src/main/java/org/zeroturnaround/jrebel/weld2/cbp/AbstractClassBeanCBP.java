/*
 * Edits a class bean type so that its annotated type can be swapped on reload. The annotatedType
 * field becomes non-final and volatile, getEnhancedAnnotated first replaces its stored item with
 * the latest version, and cleanupAfterBoot is emptied.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * CBP for org.jboss.weld.bean.AbstractClassBean
 */
public class AbstractClassBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.annotated.enhanced");

    // A missing field is only logged. The method lookups below are not guarded, so if either
    // method is absent, process throws.
    CtField annotatedType = null;
    try {
      annotatedType = ctClass.getDeclaredField("annotatedType");
      // Drop "final" and add "volatile", so "annotatedType" can be replaced and every thread sees it
      annotatedType.setModifiers((annotatedType.getModifiers() & ~Modifier.FINAL) | Modifier.VOLATILE);
    } catch (NotFoundException e) {
      log.warn("Method \"createManagedBean\" not found: " + e.getClass().getName() + ": " + e.getMessage());
    }

    // Always resolve the latest version of the enhanced annotated type
    {
      CtMethod m = ctClass.getDeclaredMethod("getEnhancedAnnotated");
      // This runs on every call, so callers always get the item returned by getLatest. A null item
      // is left untouched.
      m.insertBefore(
        "if (enhancedAnnotatedItem != null) {"
        + "  enhancedAnnotatedItem = ((JrEnhancedAnnotatedType)enhancedAnnotatedItem).getLatest();"
        + "}");
    }
    {
      // The empty parameter array picks the no-argument overload, whose body then does nothing.
      CtMethod m = ctClass.getDeclaredMethod("cleanupAfterBoot", new CtClass[0]);
      m.setBody("{}");
    }
  }
}
