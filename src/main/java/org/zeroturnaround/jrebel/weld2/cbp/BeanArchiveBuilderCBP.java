/*
 * Adds a record of scanned files to the bean archive builder by implementing JrBeanArchiveBuilder
 * with one added set field and two methods.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.deployment.JrBeanArchiveBuilder;

/**
 * CBP for org.jboss.weld.resources.spi.BeanArchiveBuilder.
 */
public class BeanArchiveBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util");

    // Implement JrBeanArchiveBuilder
    ctClass.addInterface(cp.get(JrBeanArchiveBuilder.class.getName()));
    // A LinkedHashSet keeps files in insertion order and stores a repeated file only once. Each
    // instance starts with an empty set.
    ctClass.addField(CtField.make("private final Collection __scanned = new LinkedHashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public void jrAddScanned(File file) {"
      + "  __scanned.add(file);"
      + "}", ctClass));
    // The method returns the field itself rather than a copy, so callers see later additions.
    ctClass.addMethod(CtNewMethod.make(
        "public Collection jrGetScanned() {"
      + "  return __scanned;"
      + "}", ctClass));
  }

}
