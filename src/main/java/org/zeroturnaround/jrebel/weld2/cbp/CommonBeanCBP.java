/*
 * Lets the attributes and identifier of an existing Weld bean be replaced by adding the
 * JrCommonBean interface and the setters jrUpdateAttributes and jrUpdateId. The identifier field's
 * name and type depend on what isWeld20 detects, and its final modifier is removed so the setter
 * can assign it.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bean.JrCommonBean;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CommonBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrCommonBean.class.getName()));
    CtField attributes = ctClass.getDeclaredField("attributes");
    boolean isWeld20 = isWeld20(ctClass);

    String idFieldName = isWeld20 ? "id" : "identifier";

    JavassistUtil.removeFinalModifer(ctClass, idFieldName);

    // The cast uses the declared type of the attributes field. getDeclaredField throws if that
    // field is absent, which aborts processing.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrUpdateAttributes(Object beanAttributes) { " +
      " this.attributes = (" + attributes.getType().getName() + ") beanAttributes;" +
      "}", 
      ctClass
    ));

    ctClass.addMethod(CtNewMethod.make(
      "public void jrUpdateId(Object identifier) { " +
      " this." + idFieldName + " = (" + (isWeld20 ? "String" : "org.jboss.weld.serialization.spi.BeanIdentifier") + ") identifier;" +
      "}", 
      ctClass
    ));
  }

  /**
   * Returns true only when a declared field named id exists; the caller then assigns a String id,
   * and otherwise a BeanIdentifier field named identifier.
   */
  private boolean isWeld20(CtClass ctClass) {
    try {
      ctClass.getDeclaredField("id");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

}
