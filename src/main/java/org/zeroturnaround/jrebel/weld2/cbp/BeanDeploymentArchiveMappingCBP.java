/*
 * Rewrites a class with Javassist so that it implements JrBeanDeploymentArchiveMapping. When the
 * class lacks getBeanDeployments, it first adds one that returns the class's beanDeployments
 * field.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanDeploymentArchiveMapping;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Exposes the archive to deployment map through JrBeanDeploymentArchiveMapping.
 */
public class BeanDeploymentArchiveMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Where getBeanDeployments already returns the map, the interface needs nothing more.
    try {
      // Looked up by name and exact descriptor (no arguments, returns java.util.Map), so a
      // same-named method with another signature does not count.
      ctClass.getMethod("getBeanDeployments", "()Ljava/util/Map;");
    } catch (NotFoundException e) {
      // The source is compiled against ctClass, so beanDeployments must resolve there or make
      // fails.
      ctClass.addMethod(CtNewMethod.make(
          "public java.util.Map getBeanDeployments() {" +
          "  return beanDeployments;" +
          "}", ctClass));
    }
    // Added after the method is in place, so the interface method is implemented on both paths.
    ctClass.addInterface(cp.get(JrBeanDeploymentArchiveMapping.class.getName()));
  }
}
