/*
 * Rewrites a loaded class with Javassist so that it implements JrManagedInstance. Two public
 * methods are added that expose the injection target and creational context returned by the
 * class's own getInjectionTarget and getCreationalContext.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.helper.JrSessionBeanInjectionTarget;
import org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance;

public class ManagedInstanceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist accepts a fully qualified class name here too, which lets the generated source
    // below refer to JrSessionBeanInjectionTarget by its simple name.
    cp.importPackage(JrSessionBeanInjectionTarget.class.getName());
    
    ctClass.addInterface(cp.get(JrManagedInstance.class.getName()));
    
    // A target of any other type yields null rather than a cast failure, so callers must check the
    // result.
    ctClass.addMethod(CtMethod.make(
        "public JrSessionBeanInjectionTarget jrGetInjectionTarget() {" + 
        "  Object t = getInjectionTarget();" +
        "  if (t instanceof JrSessionBeanInjectionTarget) {" +
        "      return (JrSessionBeanInjectionTarget) t;" +
        "  }" +
        "  return null;" +
        "}",
        ctClass));
    
    ctClass.addMethod(CtMethod.make(
        "public Object jrGetCreationalContext() {" +
        "  return getCreationalContext();" +
        "}",
        ctClass
        ));
  }
  
}
