/*
 * Empties the declared cleanupAfterBoot method of a Weld class, so calls to it return at once and
 * whatever it would clear after boot stays in place.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Turns cleanupAfterBoot into a no-op.
 */
public class GlobalEnablementBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // getDeclaredMethod searches only this class, not its superclasses, and throws
    // NotFoundException if the method is absent.
    CtMethod method = ctClass.getDeclaredMethod("cleanupAfterBoot");
    method.setBody("{}");
  }
}
