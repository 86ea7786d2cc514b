/*
 * Opens Weld's EJB descriptor registry to outside code. The class is made public, implements
 * JrEJbDescriptors and gets a public addAll. Every add ends with a trace log of the descriptor's
 * name, its bean class and the count of descriptors held for that class.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrEJbDescriptors;

public class EjbDescriptorsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the injected source use Set and LoggerFactory unqualified.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);
    ctClass.addInterface(cp.get(JrEJbDescriptors.class.getName()));

    CtMethod addAll = ctClass.getDeclaredMethod("addAll");
    // & binds tighter than |, so the private and protected bits are cleared before public is set.
    // For example, a private method (0x2) ends up public (0x1).
    addAll.setModifiers(addAll.getModifiers() & ~Modifier.PRIVATE & ~Modifier.PROTECTED | Modifier.PUBLIC);

    ctClass.getDeclaredMethod("add").insertAfter(
      "Set ejbs = this.ejbByClass.get(ejbDescriptor.getBeanClass());" +
      "int cnt = ejbs == null ? 0 : ejbs.size();" +
      "LoggerFactory.getLogger(\"Weld2\").trace(\"Adding ejb descriptor \" + ejbDescriptor.getEjbName() + \" \" + ejbDescriptor.getBeanClass() + \" bean count \" + cnt);"
    );
  }

}
