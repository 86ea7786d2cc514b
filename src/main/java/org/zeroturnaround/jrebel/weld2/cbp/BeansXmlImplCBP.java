/*
 * Makes Weld's beans.xml implementation expose its enabled alternatives, stereotypes, decorators
 * and interceptors as plain value lists through the JrBeansXml interface.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrBeansXml;

public class BeansXmlImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrBeansXml.class.getName()));

    // Builds a new list of each element's getValue() in the same order; an empty input gives an
    // empty list, and an element that is not Metadata throws ClassCastException.
    ctClass.addMethod(CtMethod.make(
            "private static List toValueList(List input) {" +
            "  List list = new ArrayList(input.size());" +
            "  for (int i = 0; i < input.size(); i++) {" +
            "    Metadata element = (Metadata) input.get(i);" +
            "    list.add(element.getValue());" +
            "  }" +
            "  return list;" +
            "}", ctClass));
    // Each of the four public methods applies toValueList to the matching Weld getter, so callers
    // get the unwrapped values instead of Metadata entries.
    ctClass.addMethod(CtMethod.make(
            "public List jrGetEnabledAlternativeStereotypes() {" +
            "  return toValueList(getEnabledAlternativeStereotypes());" +
            "}", ctClass));
    ctClass.addMethod(CtMethod.make(
            "public List jrGetEnabledAlternativeClasses() {" +
            "  return toValueList(getEnabledAlternativeClasses());" +
            "}", ctClass));
    ctClass.addMethod(CtMethod.make(
           "public List jrGetEnabledDecorators() {" +
            "  return toValueList(getEnabledDecorators());" +
        "}", ctClass));
    ctClass.addMethod(CtMethod.make(
        "public List jrGetEnabledInterceptors() {" +
            "  return toValueList(getEnabledInterceptors());" +
            "}", ctClass));    
  }

}
