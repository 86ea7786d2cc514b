/*
 * Makes the bean manager implement JrWeldBeanManager, with a method that re-runs field injection
 * on an existing object. Every constructor is extended to wrap managedInstanceMap in a
 * synchronized map. When the services hold a Weld2Reloader, the constructor also hands it that map
 * and this manager, so both share one map.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager;

public class WeldBeanManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    // The generated code uses simple names such as BeanManager, AnnotatedType and
    // CreationalContext, so their packages must resolve when it is compiled.
    JavassistUtil.importUsedPackage(cp, ctClass);
    
    cp.importPackage("java.util");
    
    ctClass.addInterface(cp.get(JrWeldBeanManager.class.getName()));
    
    // Builds an annotated type from the object's runtime class, fires ProcessInjectionTarget
    // through m_weldManager, and injects into the given object. The context arrives as Object and
    // is cast, so a value of another type fails with ClassCastException.
    ctClass.addMethod(CtMethod.make(
        "public void jrReinject(Object object, Object creationalContext) { " + 
        " BeanManager beanManager = this.getCDIBeanManager();" +
        " AnnotatedType annotatedType = beanManager.createAnnotatedType(object.getClass());" +
        " InjectionTarget injectionTarget = this.m_weldManager.fireProcessInjectionTarget(annotatedType); " +
        " injectionTarget.inject(object, (CreationalContext) creationalContext);" +
        "}", ctClass));

    // Runs after each original constructor body, so the field is already set. The reloader
    // receives the synchronized wrapper, not the unwrapped map. The instanceof test also rejects a
    // null lookup result.
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.insertAfter("{" +
          "  managedInstanceMap = Collections.synchronizedMap(managedInstanceMap);" + 
          "  Object reloader = m_weldManager.getServices().get(Weld2Reloader.class);" +
          "  if (reloader != null && reloader instanceof Weld2Reloader) {" +
          "    ((Weld2Reloader)reloader).setJrManagedInstanceMap(managedInstanceMap);" +
          "    ((Weld2Reloader)reloader).setJrWeldBeanManager(this);" +
          "  }" +
          "}");
    }

  }

}
