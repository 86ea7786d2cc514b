/*
 * Rewrites the proxy factory so that generated proxy classes can be redefined on reload and their
 * bytes captured on demand. addAccessors runs first: it adds the JrProxyFactory interface, a
 * getClassloader method, and jrCreateProxy, which is a copy of createProxyClass that returns class
 * bytes instead of defining the class. getProxyClass is then rewritten: the original lookups only
 * record the proxy name, and an appended block loads or regenerates the proxy under a per-loader,
 * per-name lock. createProxyClass defines classes through ProxyClassReloader, and proxy fields are
 * made volatile. The branches depend on whether the proxyServices and classLoader fields exist.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrReloadable;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.BadBytecode;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.helper.JrProxyFactory;
import org.zeroturnaround.jrebel.weld2.helper.ProxyClassReloader;

public class ProxyFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.classfilewriter");
    cp.importPackage("org.jboss.weld.exceptions");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(JrReloadable.class.getName());
    cp.importPackage(ProxyClassReloader.class.getName());

    addAccessors(cp, ctClass);

    instrumentGetProxyClass(cp, ctClass);

    // Tries ProxyClassReloader.defineReloadable with the generated bytes first. The original
    // toClass call runs only when that returns null.
    ctClass.getDeclaredMethod("createProxyClass").instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("toClass")) {
          m.replace(
              "$_ = ProxyClassReloader.defineReloadable(this, $1.getName(), $1.toBytecode(), domain);" +
              "if ($_ == null) {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }

    });

    ctClass.getDeclaredMethod("addFields").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("addField".equals(m.getMethodName())) {
          // $1 is the access-flag argument; OR-ing VOLATILE keeps any flags already set.
          m.replace("$1 |= AccessFlag.VOLATILE;$_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * Must run after addAccessors, because the appended block calls getClassloader, which
   * addAccessors adds.
   */
  private void instrumentGetProxyClass(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod getProxyClass = ctClass.getDeclaredMethod("getProxyClass");
    getProxyClass.addLocalVariable("jrProxyName", cp.get(String.class.getName()));

    getProxyClass.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("loadClass".equals(m.getMethodName())
            || "createProxyClass".equals(m.getMethodName())) {
          // A single-String signature carries the name in argument 1; two-argument forms such as
          // (Class, String) carry it in argument 2. The call itself is removed, so $_ becomes null
          // and the real work moves to the block added by insertAfter.
          String index = "(Ljava/lang/String;)Ljava/lang/Class;".equals(m.getSignature()) ? "1" : "2";
          m.replace("jrProxyName = $" + index + ";$_ = null;");
        }
      }

    });

    // The proxyServices layout gets the lock's class loader from getClassloader and loads classes
    // through getLoadClassStmtWeld3_1.
    if (JavassistUtil.hasDeclaredField(ctClass, "proxyServices")) {
      boolean hasClassLoaderField = JavassistUtil.hasDeclaredField(ctClass, "classLoader");
      // A dirty JrReloadable bean always gets a freshly generated proxy. Otherwise an existing
      // class is loaded first and generated only on ClassNotFoundException. After a failed
      // generation, one more load is attempted, and if that also fails the generation error is
      // rethrown. Every Throwable ends up wrapped in WeldException.
      String insertion = "synchronized (ProxyClassReloader.getLock(getClassloader(), jrProxyName)) {" +
          "  try {" +
          "    Class jrOriginalClass = bean != null ? bean.getBeanClass() : proxiedBeanType;" +
          "    if (bean instanceof JrReloadable && ((JrReloadable) bean).jrIsDirty()) {" +
          "      try {" +
          "        $_ = createProxyClass(jrOriginalClass, jrProxyName);" +
          "      } catch (Throwable e1) {" +
          "        try {" +
                   getLoadClassStmtWeld3_1(hasClassLoaderField) +
          "        } catch (ClassNotFoundException e2) {" +
          "          throw e1;" +
          "        }" +
          "      }" +
          "    }" +
          "    else {" +
          "      try {" +
          "        " + getLoadClassStmtWeld3_1(hasClassLoaderField) +
          "      } catch (ClassNotFoundException cnfe) {" +
          "        try {" +
          "          $_ = createProxyClass(jrOriginalClass, jrProxyName);" +
          "        } catch (Throwable e1) {" +
          "          try {" +
          "            " + getLoadClassStmtWeld3_1(hasClassLoaderField) +
          "          } catch (ClassNotFoundException e2) {" +
          "            throw e1;" +
          "          }" +
          "        }" +
          "      }" +
          "    }" +
          "  } catch (Throwable t) {" +
          "    throw new WeldException(t);" +
          "  }" +
          "}";
      getProxyClass.insertAfter(insertion);
    } else {
      // Layout without proxyServices: it uses the classLoader field directly and the
      // single-argument createProxyClass, and has no reload-after-failure step.
      getProxyClass.insertAfter(
          "synchronized (ProxyClassReloader.getLock(classLoader, jrProxyName)) {" +
          "  try {" +
          "    if (bean instanceof JrReloadable && ((JrReloadable) bean).jrIsDirty()) {" +
          "      $_ = createProxyClass(jrProxyName);" +
          "    }" +
          "    else {" +
          "      try {" +
          "        $_ = classLoader.loadClass(jrProxyName);" +
          "      } catch (ClassNotFoundException cnfe) {" +
          "        $_ = createProxyClass(jrProxyName);" +
          "      }" +
          "    }" +
          "  } catch (Throwable t) {" +
          "    throw new WeldException(t);" +
          "  }" +
          "}");
    }
  }

  /**
   * When a classLoader field exists, it is used unless it is null, in which case proxyServices
   * loads the class.
   */
  private static String getLoadClassStmtWeld3_1(boolean hasClassLoaderField) {
    return  hasClassLoaderField
        ? "$_ = classLoader == null ? proxyServices.loadClass(jrOriginalClass, jrProxyName) : classLoader.loadClass(jrProxyName);"
        : "$_ = proxyServices.loadClass(jrOriginalClass, jrProxyName);";
  }

  private void addAccessors(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException, BadBytecode {
    ctClass.addInterface(cp.get(JrProxyFactory.class.getName()));

    boolean isWeld31 = JavassistUtil.hasDeclaredField(ctClass, "proxyServices");
    boolean hasClassLoaderField = JavassistUtil.hasDeclaredField(ctClass, "classLoader");

    // Without a classLoader field, the loader comes from the bean class (or proxiedBeanType when
    // bean is null), falling back to the thread context loader when that class reports a null
    // loader.
    if (isWeld31 && !hasClassLoaderField) {
      ctClass.addMethod(CtMethod.make(
          "public ClassLoader getClassloader() {"
          + "  Class jrOriginalClass = bean != null ? bean.getBeanClass() : proxiedBeanType;"
          + "  ClassLoader classLoader = jrOriginalClass.getClassLoader();"
          + "  if (classLoader == null) {"
          + "    classLoader = Thread.currentThread().getContextClassLoader();"
          + "  }"
          + "  return classLoader;"
          + "}",
          ctClass
      ));
    } else {
      // With a classLoader field, a null value is resolved through proxyServices when that field
      // exists; otherwise the field is returned as is.
      ctClass.addMethod(CtMethod.make(
          "public ClassLoader getClassloader() {"
          + (isWeld31 ?
              ( "  if (classLoader == null) {" +
                "    Class jrOriginalClass = bean != null ? bean.getBeanClass() : proxiedBeanType;" +
                "    return proxyServices.getClassLoader(jrOriginalClass);" +
                "  }"
              )
              : ""
          )
          + "  return classLoader;"
          + "}",
          ctClass
      ));
    }

    CtMethod method = ctClass.getDeclaredMethod("createProxyClass");

    // Copies createProxyClass with the same parameters but a byte[] return type. The copy is
    // public so JrProxyFactory callers can reach it.
    CtMethod newMethod = new CtMethod(
        cp.get(byte[].class.getName()),
        "jrCreateProxy",
        method.getParameterTypes(),
        ctClass);
    newMethod.setModifiers(Modifier.PUBLIC);
    newMethod.setBody(method, null);
    ctClass.addMethod(newMethod);

    // If execution falls off the end without returning bytes, the copy throws instead of returning
    // nothing.
    newMethod.insertAfter("throw new RuntimeException(\"Capturing bytes failed\");");
    // The editor visits calls in bytecode order. The flag makes only a toClass call that comes
    // before any toBytecode call return $1.toBytecode(); after a toBytecode call has been seen,
    // toClass calls stay untouched.
    newMethod.instrument(new ExprEditor() {
      boolean toBytecodeFound = false;

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("toBytecode".equals(m.getMethodName())) {
          m.replace("$_ = $proceed($$);return $_;");
          toBytecodeFound = true;
        } else if (!toBytecodeFound && "toClass".equals(m.getMethodName())) {
          m.replace("return $1.toBytecode();$_ = $proceed($$);");
        }
        else if ("isProxyDumpEnabled".equals(m.getMethodName())) {
          // The dump check is forced true, so in the copy the branch it guards always runs.
          m.replace("$_ = true;");
        }
      }

    });

    // The inserted early returns change the control flow, so the stack map frames are rebuilt to
    // keep the copy verifiable.
    newMethod.getMethodInfo().rebuildStackMap(cp);

    // If the copied method takes two parameters, for example (Class, String), a one-argument
    // overload is added that passes null as the first argument.
    if (newMethod.getParameterTypes().length != 1) {
      ctClass.addMethod(CtMethod.make(
          "public byte[] jrCreateProxy(String proxyClassName) throws Exception {"
          + "  return jrCreateProxy(null, proxyClassName);"
          + "}",
          ctClass
      ));
    }

    // Returns the additional interfaces followed by the bean type.
    ctClass.addMethod(CtMethod.make(
        "public Class[] jrFindDependentClasses() {"
        + "  return MiscUtil.add((Class[]) getAdditionalInterfaces().toArray(new Class[0]), getBeanType());"
        + "}",
        ctClass
    ));

    ctClass.addMethod(CtMethod.make(
        "public byte[] jrGetNewBytes(String className) {"
        + "  return ProxyClassReloader.captureBytes(this, className);"
        + "}",
        ctClass
    ));
  }

}
