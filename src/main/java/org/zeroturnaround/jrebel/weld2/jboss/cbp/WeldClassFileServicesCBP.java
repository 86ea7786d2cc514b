/*
 * Replaces the body of cleanupAfterBoot with an empty block, so calls made after boot do nothing.
 * Whatever the original method did is discarded at instrumentation time.
 */
package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeldClassFileServicesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool classPool, final ClassLoader classLoader, final CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("cleanupAfterBoot");
    method.setBody("{"
        + "}");
  }
}
