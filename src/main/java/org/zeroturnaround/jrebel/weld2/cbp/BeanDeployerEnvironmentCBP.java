/*
 * Rewrites the Weld bean deployer environment class at load time so that a redeploy can reuse its
 * state and narrow its results to changed classes. Cleanup keeps two collections, annotated types
 * are removed before they are re-added, and getClassBeans and getAnnotatedTypes are trimmed to the
 * classes in a change set. That change set lives in an added jrChanges field, set through the
 * JrBeanDeployerEnvironment interface; while it is unset, or when beans.xml changed, both getters
 * return their full results. Trace logging is appended to cleanup and addAbstractBean.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanDeployerEnvironment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChanges;

public class BeanDeployerEnvironmentCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source strings below use simple names such as Set, ConcurrentHashMap,
    // SlimAnnotatedTypeContext, LoggerFactory and MiscUtil; these package imports let Javassist
    // resolve them when it compiles those strings.
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.bootstrap");
    // the following methods may corrupt internal state
    ctClass.getDeclaredMethod("cleanup").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Each clear or invalidateAll call inside cleanup is wrapped so it still runs on every
        // other receiver but is skipped when the receiver ($0) is annotatedTypes or classBeanMap.
        if ("clear".equals(m.getMethodName())
            || "invalidateAll".equals(m.getMethodName())) {
          /*
           * Keep annotatedTypes and classBeanMap on cleanup.
           * classBeanMap is useful for keeping only relevant old
           * beans if no bean archive changes were detected.
           */
          m.replace("if ($0 != this.annotatedTypes && $0 != this.classBeanMap) {  $proceed($$);}");
        }
      }
    });

    // This must run before the getClassBeans and getAnnotatedTypes edits, because their injected
    // code reads jrChanges and Javassist compiles it against the fields the class has at that
    // moment.
    addJrBeanDeployerEnvironmentInterface(cp, ctClass);

    // *** modifications below must not corrupt internal state *** //

    ctClass.getDeclaredMethod("addProducerMethod").insertBefore("vetoBean($1);");
    // drop previously registered annotated types before adding them again
    ctClass
        .getDeclaredMethod("addAnnotatedType")
        .insertBefore("removeAnnotatedTypes(Collections.singleton($1));");
    // The batch variant gets the same removal hook, so re-adding a set of types replaces the
    // earlier entries for them.
    ctClass
        .getDeclaredMethod("addAnnotatedTypes")
        .insertBefore("removeAnnotatedTypes($1);");
    // Only the no-argument getClassBeans is edited. The map it builds with asMap is cut down to
    // keys in jrChanges.getAllClasses(); for example, changed classes {A, B} and a map with A and
    // C give a map holding only A.
    ctClass.getDeclaredMethod("getClassBeans", new CtClass[0])
        .instrument(new ExprEditor() {

          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if ("asMap".equals(m.getMethodName())) {
              m.replace(
                  "$_ = $proceed($$);" +
                  "if (jrChanges != null && !jrChanges.isBeansXmlChanged()) {" +
                  "  Set changed = jrChanges.getAllClasses();" +
                  "  ConcurrentHashMap result = new ConcurrentHashMap(changed.size());" +
                  "  for (Iterator it = changed.iterator(); it.hasNext();) {" +
                  "    Object key = it.next();" +
                  "    if ($_.containsKey(key)) {" +
                  "      result.put(key, $_.get(key));" +
                  "    }" +
                  "  }" +
                  "  $_ = result;" +
                  "}"
              );
            }
          }
        });
    // The check picks one of two edits, based on whether addAnnotatedType takes a
    // SlimAnnotatedTypeContext. If it does, the returned set is filtered afterwards to contexts
    // whose Java class is in the change set.
    if (JavassistUtil.hasDeclaredMethod(cp, ctClass,"addAnnotatedType", new String[]{"org.jboss.weld.annotated.slim.SlimAnnotatedTypeContext"})) {
      ctClass.getDeclaredMethod("getAnnotatedTypes")
          .insertAfter(
                  "if (jrChanges != null && !jrChanges.isBeansXmlChanged()) {" +
                      "  Set changed = jrChanges.getAllClasses();" +
                      "  Set result = new HashSet();" +
                      "  for (Iterator it = $_.iterator(); it.hasNext();) {" +
                      "    SlimAnnotatedTypeContext ac = (SlimAnnotatedTypeContext) it.next();" +
                      "    if (changed.contains(ac.getAnnotatedType().getJavaClass())) {" +
                      "      result.add(ac);" +
                      "    }" +
                      "  }" +
                      "  $_ = result;" +
                      "}"
          );
    } else {
      // Otherwise, before the body runs, each JrSlimAnnotatedType whose getLatest() is a different
      // instance has that latest instance collected. Those instances go to addAnnotatedTypes,
      // which through the hook above first calls removeAnnotatedTypes on them; nothing is added
      // when none changed.
      ctClass.getDeclaredMethod("getAnnotatedTypes")
          .insertBefore("Set changed = new HashSet();for (Iterator it = annotatedTypes.iterator(); it.hasNext();) {  Object o = it.next();  if (o instanceof JrSlimAnnotatedType) {    SlimAnnotatedType l = ((JrSlimAnnotatedType)o).getLatest();    if (o != l) {      changed.add(l);      LoggerFactory.getLogger(\"Weld2\").trace(\"getAnnotatedTypes had old instance {} replace it with {}\", MiscUtil.identityToString(o), MiscUtil.identityToString(l));    }  }}if (changed.size() > 0) {  addAnnotatedTypes(changed);}");
    }

    ctClass.getDeclaredMethod("cleanup")
        .insertAfter("LoggerFactory.getLogger(\"Weld2\").trace(\"Cleanup BeanDeployerEnvironment {}\", MiscUtil.identityToString(this));");
    ctClass.getDeclaredMethod("addAbstractBean")
        .insertAfter("LoggerFactory.getLogger(\"Weld2\").trace(\"BeanDeployerEnvironment {} addAbstractBean {}\", MiscUtil.identityToString(this), bean);");
  }

  /**
   * The interface is added together with the jrChanges field, which starts null, and two methods.
   * resetDisposerMethodData clears the three disposal collections; setBeanDeploymentArchiveChanges
   * stores the change set that the getter filters above read.
   */
  private void addJrBeanDeployerEnvironmentInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeployerEnvironment.class.getName()));
    ctClass.addField(CtField.make("private " + BeanDeploymentArchiveChanges.class.getName() + " jrChanges = null;", ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public void resetDisposerMethodData() {" +
            "  allDisposalBeans.clear();" +
            "  resolvedDisposalBeans.clear(); " +
            "  disposalMethodResolver.clear();" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public void setBeanDeploymentArchiveChanges(" + BeanDeploymentArchiveChanges.class.getName() + " changes) {" +
            "  jrChanges = changes;" +
            "}", ctClass));
  }
}
