/*
 * Rewrites Weld's default injector so that its cached field injection points and initializer
 * methods are rebuilt when the bean's annotated type is reloaded. The constructor is patched to
 * swap in the newest type and, for reloadable classes, to remember the type, bean and bean
 * manager. Before each injection, inject is patched to compare the remembered type with its latest
 * version and, on a change, to force jrReload. jrReload, added by implementJrInjector, recomputes
 * both lists at most once per check interval unless a reload was forced.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.injection.producer.JrInjector;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class DefaultInjectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.manager");
    cp.importPackage("org.jboss.weld.injection");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.annotated.enhanced.jlr");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.annotated.slim.unbacked");
    cp.importPackage("org.jboss.weld.bootstrap.events");
    cp.importPackage("org.jboss.weld.resources");
    cp.importPackage("org.jboss.weld.util");

    CtConstructor c = null;
    // The Jakarta CDI signature is tried first and the javax one on NotFoundException, so one
    // processor serves both API namespaces.
    try {
      c = ctClass.getDeclaredConstructor(cp.get(new String[]{"org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType",
                                                             "jakarta.enterprise.inject.spi.Bean",
                                                             "org.jboss.weld.manager.BeanManagerImpl"}));
    } catch (NotFoundException e) {
      c = ctClass.getDeclaredConstructor(cp.get(new String[]{"org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType",
                                                             "javax.enterprise.inject.spi.Bean",
                                                             "org.jboss.weld.manager.BeanManagerImpl"}));
    }
    // Importing the package of whichever Bean parameter type was found lets the field declarations
    // and inserted code below use the plain name Bean.
    cp.importPackage(c.getParameterTypes()[1].getPackageName());
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    ctClass.addField(CtField.make("private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    // lastCheck starts at construction time, so jrReload does nothing for CHECK_INTERVAL
    // milliseconds unless _needsReload is set.
    ctClass.addField(CtField.make("private volatile long lastCheck = System.currentTimeMillis();", ctClass));
    ctClass.addField(CtField.make("private AtomicBoolean _needsReload = new AtomicBoolean();", ctClass));
    ctClass.addField(CtField.make("private EnhancedAnnotatedType _type = null;", ctClass));
    ctClass.addField(CtField.make("private Bean _bean = null;", ctClass));
    ctClass.addField(CtField.make("private BeanManagerImpl _beanManager = null;", ctClass));
    // Runs before the original body, so the injector is built from the newest type. This requires
    // the first argument to be a JrEnhancedAnnotatedType.
    c.insertBefore("$1 = ((JrEnhancedAnnotatedType)$1).getLatest();");
    // Only reloadable classes get the three fields set. For other classes _type stays null, and
    // the check inserted into inject is skipped.
    c.insertAfter("{ if (ReloaderFactory.getInstance().isReloadableClass($1.getJavaClass())) {" +
                          "   _type = $1;" +
                          "   _bean = $2;" +
                          "   _beanManager = $3;" +
                          " }" +
                          "}");
    implementJrInjector(cp, ctClass);
    // The three-argument inject overload is looked up first. If it is absent, the method named
    // inject is taken by name alone.
    CtMethod injectMethod = null;
    try {
      CtClass[] injectParameterTypes = {cp.get(Object.class.getName()),
                                        cp.get("javax.enterprise.context.spi.CreationalContext"),
                                        cp.get(BeanManagerImpl.class.getName())};
      injectMethod = ctClass.getDeclaredMethod("inject", injectParameterTypes);
    } catch (NotFoundException e) {
      injectMethod = ctClass.getDeclaredMethod("inject");
    }
    // If the latest type differs from the remembered one, it replaces it. An unbacked type is
    // instead rebuilt from its class and BDA id, and extensions are refired. Any change sets
    // _needsReload so that jrReload skips its interval check. When _type is not a
    // JrEnhancedAnnotatedType, _oldType stays null, so _oldType != _type holds and a reload is
    // forced.
    injectMethod.insertBefore(
            "{ if (_type != null) {" +
            "   JrEnhancedAnnotatedType _oldType = null;" +
            "   if (_type instanceof JrEnhancedAnnotatedType) {" +
            "     _oldType = _type;" +
            "     _type = ((JrEnhancedAnnotatedType)_type).getLatest();" +
            "     if (_oldType != _type && _beanManager != null && _type.slim() instanceof UnbackedAnnotatedType) {" +
            "       EnhancedAnnotatedType _freshType = " + Weld2BeanReloadHelper.class.getName() + ".loadEnhancedAnnotationType(" +
            "           _type.getJavaClass(), _beanManager, ((AnnotatedTypeIdentifier)_type.slim().getIdentifier()).getBdaId());" +
                             AnnotatedTypeCBPHelper.reapplyExtensionsSource(cp, "_freshType", "_beanManager") +
            "       _type = _freshType;" +
            "     }" +
            "   }" +
            "   if (_oldType != _type) {" +
            "     _needsReload.set(true);" +
            "     jrReload();" +
            "   }" +
            "  }" +
            "}");
  }

  public void implementJrInjector(ClassPool cp, CtClass ctClass)
          throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrInjector.class.getName()));
    // jrReload reassigns both fields, which requires them to be non-final.
    JavassistUtil.removeFinalModifer(ctClass, "injectableFields");
    JavassistUtil.removeFinalModifer(ctClass, "initializerMethods");
    // Example: with CHECK_INTERVAL 3000 and lastCheck 1000, a call at 2500 returns early unless
    // _needsReload is true; in that case getAndSet clears the flag and the lists are rebuilt. A
    // call at 4500 rebuilds without touching the flag, because && stops evaluating. lastCheck is
    // updated in finally even when the rebuild throws.
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
                                   "  if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis() && !_needsReload.getAndSet(false)) {" +
                                   "    return;" +
                                   "  }" +
                                   "  StopWatch sw = jrLogger.createStopWatch(\"WeldInjectorReload\");" +
                                   "  try {" +
                                   "    jrLogger.trace(\"Reloading injector metadata for {} with type {}\", $0, _type); " +
                                   "     this.injectableFields = InjectionPointFactory.instance().getFieldInjectionPoints(_bean, _type, _beanManager);" +
                                   "    this.initializerMethods = BeanMethods.getInitializerMethods(_bean, _type, _beanManager);" +
                                   "  } finally {" +
                                   "    if (sw != null)" +
                                   "      sw.stop();" +
                                   "    lastCheck = System.currentTimeMillis();" +
                                   "  }" +
                                   "}", ctClass));
  }

  /**
   * Cached bytecode is keyed on whether SyntheticExtension is present, because the spliced
   * extension fragment depends on it.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{
            "org.jboss.weld.bootstrap.SyntheticExtension"
    });
  }
}
