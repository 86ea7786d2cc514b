/*
 * Changes how the identifier class derives type ids and makes sure it exposes an isModified
 * accessor.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.lang.reflect.Type;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * CBP for org.jboss.weld.annotated.enhanced.jlr.AnnotatedTypeIdentifier
 */
public class AnnotatedTypeIdentifierCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getTypeId = ctClass.getDeclaredMethod("getTypeId", new CtClass[] {cp.get(Type.class.getName())});
    // For any Class, the id becomes the identity hash of its class loader, so classes from one
    // loader share an id. A bootstrap class has a null loader and gets "0". Other types reach the
    // original body.
    getTypeId.insertBefore(
      "if (type instanceof Class) {"
      + "  return String.valueOf(System.identityHashCode(((Class) type).getClassLoader()));"
      + "}");

    addIsModifiedWhenMissing(ctClass);
  }

  static void addIsModifiedWhenMissing(CtClass ctClass) throws CannotCompileException {
    // isModified, which returns the modified field, is added only when no such method is declared,
    // which avoids a duplicate member.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "isModified")) return;
    ctClass.addMethod(CtNewMethod.make("public boolean isModified() {"
      + "  return modified;"
      + "}", ctClass));
  }

}
