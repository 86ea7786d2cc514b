/* Stand-in for the host agent's SDK: a processor that patches a class with Javassist. */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.util.Collection;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  /** Class file attribute that marks a class patched under duplicate-patching protection. */
  private static final String PATCHED_MARKER = "DuplicatePatchingProtection";

  /** Patches ctClass, the class that cl is defining. */
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, byte[] bytecode, Collection<String> implicitImports) throws Exception {
    return process(cl, bytecode, implicitImports, false);
  }

  /**
   * The pool sees the defining loader's classes first, then this processor's loader. With once,
   * a class that already carries the marker is returned unchanged and a patched one gets it.
   */
  byte[] process(ClassLoader cl, byte[] bytecode, Collection<String> implicitImports, boolean once) throws Exception {
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    for (String name : implicitImports) {
      cp.importPackage(name);
    }
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    if (once) {
      ClassFile cf = ctClass.getClassFile();
      if (cf.getAttribute(PATCHED_MARKER) != null) {
        return bytecode;
      }
      cf.addAttribute(new AttributeInfo(cf.getConstPool(), PATCHED_MARKER, new byte[0]));
    }
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }
}
