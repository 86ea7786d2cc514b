/*
 * Rewrites the loaded class so its no-argument isConcurrentDeploymentEnabled method returns false
 * on every call.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FileBasedBootstrapConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("isConcurrentDeploymentEnabled", new CtClass[0]);
    // The new body discards the original logic entirely; getDeclaredMethod throws
    // NotFoundException when the class declares no such method.
    method.setBody("{ return false; }");
  }
}
