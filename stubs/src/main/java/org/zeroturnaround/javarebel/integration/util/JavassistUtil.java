/* Stand-in for the host agent's SDK: Javassist lookups and edits shared by processors. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {
  private static final Pattern DESCRIPTOR_CLASS = Pattern.compile("L([^;]+);");

  /** Replaces every call of a method with the given name by src. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String methodName;
    private final String src;

    public MethodCallReplaceEditor(String methodName, String src) {
      this.methodName = methodName;
      this.src = src;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (m.getMethodName().equals(methodName)) {
        m.replace(src);
      }
    }
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String methodName) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(methodName)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, CtClass ctClass, String methodName, String[] paramTypeNames) {
    try {
      ctClass.getDeclaredMethod(methodName, cp.get(paramTypeNames));
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /** False also when the class is missing. */
  public static boolean hasDeclaredMethod(ClassPool cp, String className, String methodName) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, methodName);
  }

  public static boolean hasDeclaredField(CtClass ctClass, String fieldName) {
    try {
      ctClass.getDeclaredField(fieldName);
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  /** Declared or inherited. */
  public static boolean hasMethod(CtClass ctClass, String methodName) {
    if (hasDeclaredMethod(ctClass, methodName)) {
      return true;
    }
    for (CtMethod m : ctClass.getMethods()) {
      if (m.getName().equals(methodName)) {
        return true;
      }
    }
    return false;
  }

  public static boolean hasClass(ClassPool cp, String className) {
    return cp.getOrNull(className) != null;
  }

  public static void removeFinalModifer(CtClass ctClass, String fieldName) throws NotFoundException {
    CtField field = ctClass.getDeclaredField(fieldName);
    field.setModifiers(Modifier.clear(field.getModifiers(), Modifier.FINAL));
  }

  /** Imports the packages of the classes the class refers to and of its members' types. */
  public static void importUsedPackage(ClassPool cp, CtClass ctClass) {
    for (String name : ctClass.getRefClasses()) {
      if (name.startsWith("[")) {
        importDescriptorPackages(cp, name);
      } else {
        importPackageOf(cp, name);
      }
    }
    for (CtField f : ctClass.getDeclaredFields()) {
      importDescriptorPackages(cp, f.getSignature());
    }
    for (CtBehavior b : ctClass.getDeclaredBehaviors()) {
      importDescriptorPackages(cp, b.getSignature());
    }
  }

  /** Imports the packages of the method's parameter and return types. */
  public static void importSignatureUsedPackage(ClassPool cp, CtMethod method) {
    importDescriptorPackages(cp, method.getSignature());
  }

  private static void importDescriptorPackages(ClassPool cp, String descriptor) {
    Matcher m = DESCRIPTOR_CLASS.matcher(descriptor);
    while (m.find()) {
      importPackageOf(cp, m.group(1).replace('/', '.'));
    }
  }

  private static void importPackageOf(ClassPool cp, String className) {
    int dot = className.lastIndexOf('.');
    if (dot > 0) {
      cp.importPackage(className.substring(0, dot));
    }
  }

  /** The first of the fields that the class declares, or null. */
  public static CtField getFirstExistingField(CtClass ctClass, String[] fieldNames) {
    for (String name : fieldNames) {
      try {
        return ctClass.getDeclaredField(name);
      } catch (NotFoundException e) {
        // try the next name
      }
    }
    return null;
  }

  /** The declared method with these parameter types, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName, Class<?>[] paramTypes) {
    try {
      CtClass[] params = new CtClass[paramTypes.length];
      for (int i = 0; i < params.length; i++) {
        params[i] = ctClass.getClassPool().get(paramTypes[i].getTypeName());
      }
      return ctClass.getDeclaredMethod(methodName, params);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** A declared method with that name, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String methodName) {
    try {
      return ctClass.getDeclaredMethod(methodName);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** Makes parameter pos (1-based) readable under name in source inserted later. */
  public static void addLocalForParameter(CtMethod method, int pos, String name) throws NotFoundException, CannotCompileException {
    method.addLocalVariable(name, method.getParameterTypes()[pos - 1]);
    method.insertBefore(name + " = $" + pos + ";");
  }
}
