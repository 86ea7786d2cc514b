/*
 * Adds JrParameterInjectionPointImpl as an interface of a Weld parameter injection point class,
 * together with jrGetCachedBean, which returns the class's existing cachedBean field as an Object
 * so callers can read it through that interface.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrParameterInjectionPointImpl;

/**
 * Exposes the cached bean of the parameter injection point through JrParameterInjectionPointImpl.
 */
public class ParameterInjectionPointImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("javax.enterprise.inject.spi");

    ctClass.addInterface(classPool.get(JrParameterInjectionPointImpl.class.getName()));

    // The body reads cachedBean directly, so the target class must have a field of that name or
    // compiling the method throws CannotCompileException.
    ctClass.addMethod(CtNewMethod.make("public Object jrGetCachedBean() {" +
        "  return cachedBean;" +
        "}", ctClass));
  }

}
