/* Stand-in for the host agent's SDK: a chainable helper for common Javassist edits. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;

import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CBPs {

  public static Builder process(ClassPool cp, CtClass ctClass) {
    return new Builder(cp, ctClass);
  }

  /** Replaces every call of a method with that name by src. */
  public static ExprEditor replaceMethodCall(String methodName, String src) {
    return new JavassistUtil.MethodCallReplaceEditor(methodName, src);
  }

  /** After skipIfNoMethod finds no such method, the rest of the chain does nothing. */
  public static class Builder {
    private final ClassPool cp;
    private final CtClass ctClass;
    private boolean skip;

    Builder(ClassPool cp, CtClass ctClass) {
      this.cp = cp;
      this.ctClass = ctClass;
    }

    public Builder importPackage(String packageName) {
      if (!skip) {
        cp.importPackage(packageName);
      }
      return this;
    }

    public Builder importClass(Class<?> klass) {
      return importPackage(klass.getName());
    }

    public Builder addField(String src) throws CannotCompileException {
      if (!skip) {
        ctClass.addField(CtField.make(src, ctClass));
      }
      return this;
    }

    /** Inserts after every constructor that does not delegate to this(...). */
    public Builder insertAfterLeafCtors(String src) throws CannotCompileException {
      if (!skip) {
        for (CtConstructor c : ctClass.getDeclaredConstructors()) {
          if (c.callsSuper()) {
            c.insertAfter(src);
          }
        }
      }
      return this;
    }

    public Builder skipIfNoMethod(String methodName) {
      skip = skip || !JavassistUtil.hasDeclaredMethod(ctClass, methodName);
      return this;
    }

    /** Inserts into every declared method with that name. */
    public Builder insertBefore(String methodName, String src) throws CannotCompileException {
      if (!skip) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
          if (m.getName().equals(methodName)) {
            m.insertBefore(src);
          }
        }
      }
      return this;
    }

    /** Does nothing if no such overload is declared. */
    public Builder insertBefore(String methodName, CtClass[] params, String src) throws CannotCompileException {
      if (!skip) {
        try {
          ctClass.getDeclaredMethod(methodName, params).insertBefore(src);
        } catch (NotFoundException e) {
          // absent overload
        }
      }
      return this;
    }

    /** Runs the editor over every declared method with that name. */
    public Builder instrument(String methodName, ExprEditor editor) throws CannotCompileException {
      if (!skip) {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
          if (m.getName().equals(methodName)) {
            m.instrument(editor);
          }
        }
      }
      return this;
    }
  }
}
