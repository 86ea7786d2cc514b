/*
 * Makes Weld's default instantiator rebuildable when classes reload. Each instance saves the bean,
 * annotated type and bean manager it was built with, and registers itself with that manager's
 * Weld2Reloader under its Java class. It exposes jrReload through JrDefaultInstantiator, which
 * recreates the constructor injection point from the saved values. That reassignment is why the
 * final modifier is removed from the constructor field.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.JrDefaultInstantiator;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class DefaultInstantiatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.util");
    cp.importPackage("org.jboss.weld.injection");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage(Weld2Reloader.class.getName());
    cp.importPackage(JrDefaultInstantiator.class.getName());

    JavassistUtil.importUsedPackage(cp, ctClass);

    ctClass.addInterface(cp.get(JrDefaultInstantiator.class.getName()));
    JavassistUtil.removeFinalModifer(ctClass, "constructor");

    // These fields are final, and they are assigned only by the constructor code inserted below.
    ctClass.addField(CtField.make("private final Bean jrBean;", ctClass));
    ctClass.addField(CtField.make("private final EnhancedAnnotatedType jrType;", ctClass));
    ctClass.addField(CtField.make("private final BeanManagerImpl jrManager;", ctClass));

    // Remember the constructor arguments so the constructor injection point can be rebuilt on reload
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "jrBean = bean;" +
      "jrType = type;" +
      "jrManager = manager;" +
      "Weld2Reloader.getInstance(manager).registerDefaultInstantiator(type.getJavaClass(), (JrDefaultInstantiator)this);"
    );

    // Overwrites the constructor field with a fresh injection point. The bean constructor is
    // looked up again from jrType on every call, and jrBean and jrManager are reused, so this
    // depends on the inserted constructor code having run.
    ctClass.addMethod(CtNewMethod.make(
      "public void jrReload() { " +
      " this.constructor = InjectionPointFactory.instance().createConstructorInjectionPoint(jrBean, jrType.getJavaClass(), Beans.getBeanConstructor(jrType), jrManager);" +
      "}", ctClass));
  }

}
