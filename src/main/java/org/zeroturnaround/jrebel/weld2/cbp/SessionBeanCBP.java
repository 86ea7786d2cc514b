/*
 * Rewrites a Weld session bean class in place so each instance can be flagged and rebuilt after
 * its class changes. process makes the class a ClassEventListener and hooks its constructors so
 * every new instance registers with ClassReloadRegistry for reload events on its type. It also
 * adds JrReloadable methods around a private dirty flag. A class event without ONLY_BODY in its
 * change set passes the bean to Weld2BeanReloadHelper.markDirty, and jrReload later rebuilds the
 * producer and clears the flag. The generated bodies name beanManager, type, setProducer and
 * getEnhancedAnnotated, so they compile only where the target class declares or inherits these.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrReloadable;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class SessionBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The generated source below is compiled by Javassist, so simple names such as
    // ClassReloadRegistry, Collection and ProcessBeanInjectionTarget resolve only through these
    // package imports, which must come before any make or insert call.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.jboss.weld.bootstrap.events");

    // skip interfaces
    if (ctClass.isInterface()) {
      // Interfaces have no constructors or instance fields to hook, so they are returned
      // unchanged.
      return;
    }

    // implement ClassEventListener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    
    // register as hierarchy reload listener
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Only constructors that call super are hooked; one delegating through this(...) ends in a
      // super-calling constructor anyway, so each instance registers once.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ClassReloadRegistry.getInstance().addHierarchyReloadListener("
                          + "this.type, "
                          + WeakUtil.class.getName() + ".weak($0));");
      }
    }

    ctClass.addMethod(CtNewMethod.make("public void jrReinject() { "
                                       + " new ProcessBeanInjectionTarget(beanManager, this).fire();"
                                       + "}",
                                       ctClass));

    addJrReloadableInterface(cp, ctClass);

    ctClass.addMethod(CtNewMethod.make("public int priority() { "
                                       + " return ClassEventListener.PRIORITY_DEFAULT + 10000;"
                                       + "}",
                                       ctClass));

    // Structural changes mark the bean dirty, but an event whose set contains ONLY_BODY does
    // nothing, e.g. a changed method body alone leaves the bean as it is.
    ctClass.addMethod(CtNewMethod
        .make("public void onClassEvent(int eventType, Class clazz, Collection changeTypes) { "
              + " if (!changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) { "
              + "   " + Weld2BeanReloadHelper.class.getName() + ".markDirty(this); "
              + " }"
              + "}",
              ctClass));

  }

  private void addJrReloadableInterface(ClassPool cp, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(JrReloadable.class.getName()));

    // volatile so that a mark made on one thread is seen by jrIsDirty on another.
    ctClass.addField(CtField.make("private volatile boolean _isDirty = false;",
                                  ctClass));

    // Recreates the injection target from the current annotated type and re-runs
    // initializeAfterBeanDiscovery before clearing _isDirty, so an exception in either step leaves
    // the bean still flagged.
    ctClass.addMethod(CtNewMethod
        .make("public void jrReload() { "
              + " setProducer(beanManager.getLocalInjectionTargetFactory(getEnhancedAnnotated())"
              + ".createInjectionTarget(getEnhancedAnnotated(), this, false));"
              + " initializeAfterBeanDiscovery();"
              + " _isDirty = false;"
              + "}",
              ctClass));

    ctClass.addMethod(CtNewMethod
        .make("public boolean jrIsDirty() { "
              + " return _isDirty;"
              + "}",
              ctClass));
    
    ctClass.addMethod(CtNewMethod
        .make("public void jrMarkDirty() { "
              + " _isDirty = true;"
              + "}",
              ctClass));
  }

}
