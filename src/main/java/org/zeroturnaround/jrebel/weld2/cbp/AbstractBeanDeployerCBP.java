/*
 * Rewrites a Weld bean deployer class at load time with Javassist so that bean reloads can reuse
 * beans that already exist. The process method imports the packages the inserted source needs,
 * then wraps the `of` calls inside createManagedBean and, when the EJB descriptor class resolves,
 * inside createSessionBean. It then makes deploySpecialized public and adds a fireBeanEvents
 * method if the class lacks one. Each wrapped call gets its reloader from the manager in scope
 * before it builds a new bean.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

/**
 * CBP for org.jboss.weld.bootstrap.AbstractBeanDeployer
 */
public class AbstractBeanDeployerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String INTERNAL_EJB_DESCRIPTOR_CLASS = "org.jboss.weld.ejb.InternalEjbDescriptor";
  private static final Logger log = LoggerFactory.getLogger("Weld2");

  @Override
  public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the inserted source use simple names such as Weld2Reloader and the bean
    // types, so they must come before any insertion is compiled.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.zeroturnaround.jrebel.weld2");

    instrumentCreateManagedBean(ctClass);
    instrumentCreateSessionBean(cp, ctClass);

    // Make method deploySpecialized public
    CtMethod deploySpecialized = ctClass.getDeclaredMethod("deploySpecialized");
    // setModifiers replaces the whole modifier set, so the method ends up with exactly public and
    // with no other flag.
    deploySpecialized.setModifiers(Modifier.PUBLIC);

    // Skipping an existing method keeps addMethod from failing on a duplicate member.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "fireBeanEvents")) {
      addFireBeanEvents(cp, ctClass);
    }
  }

  private void instrumentCreateSessionBean(final ClassPool cp, CtClass ctClass)
      throws CannotCompileException {
    // Without the EJB descriptor class in the pool, the parameter types below cannot be built, so
    // session bean instrumentation is skipped entirely.
    if (cp.getOrNull(INTERNAL_EJB_DESCRIPTOR_CLASS) == null) {
      return;
    }
    try {
      CtMethod createSessionBean = ctClass.getDeclaredMethod("createSessionBean",
          new CtClass[] {
              cp.get(INTERNAL_EJB_DESCRIPTOR_CLASS),
              cp.get("org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType"),
          });
      createSessionBean.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("of".equals(m.getMethodName())) {
            // An existing session bean is looked up only while the reloader reports a bean
            // definition reload or a rescan. The lookup uses the Java class from the call's fourth
            // argument and the qualifiers from its first. If nothing is found, or outside those
            // phases, $proceed($$) runs the original call with unchanged arguments.
            m.replace("Weld2Reloader reloader = Weld2Reloader.getInstance(manager);"
                + "if (reloader.isReloadingBeanDefinitions() || reloader.isRescanning()) {"
                + "   $_ = " + Weld2BeanReloadHelper.class.getName() + ".findMatchingExistingSessionBean($4.getJavaClass(), $1.getQualifiers(), manager);"
                + "}"
                + "if ($_ == null) {"
                + "  $_ = $proceed($$);"
                + "}");
          }
        };
      });
    } catch (NotFoundException e) {
      // A failed lookup is only logged, including a failed lookup of a parameter type, and
      // processing continues with the remaining steps.
      log.warn("Method \"createSessionBean\" not found: " + e.getClass().getName() + ": " + e.getMessage());
    }
  }

  private void instrumentCreateManagedBean(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod createManagedBean = ctClass.getDeclaredMethod("createManagedBean");
      createManagedBean.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("of".equals(m.getMethodName())) {
            // This is the same pattern as for session beans, except that the Java class comes from
            // the second argument of the call.
            m.replace("Weld2Reloader reloader = Weld2Reloader.getInstance(manager);"
                + "if (reloader.isReloadingBeanDefinitions() || reloader.isRescanning()) {"
                + "   $_ = " + Weld2BeanReloadHelper.class.getName() + ".findMatchingExistingManagedBean($2.getJavaClass(), $1.getQualifiers(), manager);"
                + "}"
                + "if ($_ == null) {"
                + "  $_ = $proceed($$);"
                + "}");
          }
        };
      });
    } catch (NotFoundException e) {
      log.warn("Method \"createManagedBean\" not found: " + e.getClass().getName() + ": " + e.getMessage());
    }
  }

  private void addFireBeanEvents(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("org.jboss.weld.bean.RIBean");
    cp.importPackage("org.jboss.weld.bean.NewBean");
    cp.importPackage("org.jboss.weld.bean.AbstractProducerBean");
    cp.importPackage("org.jboss.weld.bean.AbstractClassBean");
    cp.importPackage("org.jboss.weld.util.reflection.Reflections");

    // A pool without NewBean is treated as the newer API level, where the check below compiles to
    // the constant true. Otherwise NewBean instances skip every event.
    boolean isCDI4 = cp.getOrNull("org.jboss.weld.bean.NewBean") == null;

    // Each bean that passes the check fires one extra event. Producer beans fire ProcessProducer
    // and class beans fire ProcessInjectionTarget. Each of them then fires ProcessBean, all
    // through the class's containerLifecycleEvents field and getManager().
    ctClass.addMethod(CtNewMethod.make("public void fireBeanEvents(RIBean bean) {"
      + "  if (" + (isCDI4 ? "true" : "!(bean instanceof NewBean)") + ") {"
      + "    if ((bean instanceof AbstractProducerBean)) {"
      + "      this.containerLifecycleEvents.fireProcessProducer(getManager(), (AbstractProducerBean)Reflections.cast(bean));"
      + "    }"
      + "     else if ((bean instanceof AbstractClassBean)) {"
      + "      this.containerLifecycleEvents.fireProcessInjectionTarget(getManager(), (AbstractClassBean)bean);"
      + "    }"
      + "    this.containerLifecycleEvents.fireProcessBean(getManager(), bean);"
      + "  }"
      + "}", ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The output of process differs by whether the EJB descriptor class resolves, so the cached
    // bytecode is keyed on that class.
    return CachingPolicy.keyOnClasses(cp, INTERNAL_EJB_DESCRIPTOR_CLASS);
  }

}
