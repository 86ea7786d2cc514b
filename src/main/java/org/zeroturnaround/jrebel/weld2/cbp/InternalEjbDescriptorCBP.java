/*
 * Makes a Weld internal EJB descriptor class public and adds equals and hashCode that both defer
 * to its delegate field, so two wrappers around equal delegates compare equal and hash alike.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Implements equals and hashcode methods in {@link org.jboss.weld.ejb.spi.EjbDescriptor} using delegate field.
 */
public class InternalEjbDescriptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // OR-ing in PUBLIC keeps all the existing modifier bits.
    ctClass.setModifiers(ctClass.getModifiers() | Modifier.PUBLIC);

    ctClass.addMethod(CtNewMethod.make(createEqualsMethod(ctClass), ctClass));
    ctClass.addMethod(CtNewMethod.make(createHashCodeMethod(), ctClass));
  }

  /**
   * Equality holds only when other is an instance of this class and has a non-null delegate that
   * equals this one's. equals is invoked on the other side's delegate.
   */
  private String createEqualsMethod(CtClass ctClass) {
    return "public boolean equals(Object other) {" +
        "  if (other != null && other instanceof " + ctClass.getName() + ") {" +
        "    Object otherDelegate = ((" + ctClass.getName() + ")other).delegate;" +
        "    if (otherDelegate != null) {" +
        "      return otherDelegate.equals(delegate);" +
        "    }" +
        "  }" +
        "  return false;" +
        "}";
  }

  /**
   * Multiplying by 13 keeps equal delegates at equal hashes; for example, a delegate hash of 5
   * gives 65. With a null delegate, the method falls back to the superclass hash.
   */
  private String createHashCodeMethod() {
    return "public int hashCode() {" +
        "  return delegate != null ? delegate.hashCode() * 13 : super.hashCode();" +
        "}";
  }
}
