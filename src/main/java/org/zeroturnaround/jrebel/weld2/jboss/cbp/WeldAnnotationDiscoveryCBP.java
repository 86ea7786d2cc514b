/*
 * Replaces the body of cleanupAfterBoot so that it only calls cleanUp on annotatedAnnotations. Any
 * other statements in the original body are dropped when the class is loaded.
 */
package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WeldAnnotationDiscoveryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("cleanupAfterBoot");
    method.setBody("{"
        + "    annotatedAnnotations.cleanUp();"
        + "  }");
  }

}
