/*
 * Extends Weld's bean manager class at load time so it can take part in reloads. Added maps record
 * which beans use which interceptors and decorators, and added methods expose them along with
 * cache clearing, observer adding, marking classes dirty and rescans. markDirty and jrRescan act
 * only when Weld2Reloader.getInstance returns a reloader for this manager. Each constructed
 * manager reports the Weld version, cleanupAfterBoot is emptied, and addBeans first drops beans
 * picked by BeanManagerImplUtil.getBeansToRemove while the weld-beforeRequest monitor is active.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrSpecializationAndEnablementRegistry;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.javarebel.weld.JrWeldBeanManager;
import org.zeroturnaround.jrebel.weld2.helper.BeanManagerImplUtil;

/**
 * BeanManagerImpl cbp
 */
public class BeanManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage(VersionStats.class.getName());
        cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
        cp.importPackage(FrameworkVersionDetectors.class.getName());
        cp.importPackage("java.util");
        cp.importPackage("org.jboss.weld.annotated.slim");
        cp.importPackage("org.jboss.weld.bean");
        cp.importPackage("org.jboss.weld.interceptor.spi.model");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.jrebel.weld2");

        // These three synchronized maps start empty and are filled only through
        // registerInterceptorModel and registerDecorators, which pass them to BeanManagerImplUtil.
        ctClass.addField(CtField.make("private Map _beansByInterceptorClassName = Collections.synchronizedMap(new HashMap());", ctClass));
        ctClass.addField(CtField.make("private Map _interceptorRegistryKeyByBeanClass = Collections.synchronizedMap(new HashMap());", ctClass));
        ctClass.addField(CtField.make("private Map _beansByDecoratorClass = Collections.synchronizedMap(new HashMap());", ctClass));
        // A plain ArrayList that getReinjectableJCDIs returns as the same instance, so callers
        // change this field directly.
        ctClass.addField(CtField.make("private final List reinjectableJCDIs = new ArrayList();", ctClass));

        // The fields above must exist before these steps, because the methods added next are
        // compiled against them.
        addMetricsHook(cp, ctClass);
        addJrBeanManagerImplInterface(cp, ctClass);
        useNewBeansOnRescan(ctClass);

        // turn cleanupAfterBoot into a no-op
        try {
            ctClass.getDeclaredMethod("cleanupAfterBoot").setBody("{}");
        } catch (NotFoundException e) {
            // ignore when the method is absent
        }
    }

    private void addMetricsHook(ClassPool cp, CtClass ctClass) throws CannotCompileException {
        // report the Weld version whenever a bean manager is constructed
        CBPs
                .process(cp, ctClass)
                .insertAfterLeafCtors("new VersionStats("
                                + "\"weld\", " +
                                "  new MajorMinorOnlyFrameworkVersion(" +
                                "    new org.jboss.weld.VersionDetector(getClass())" +
                                "  )" +
                                ").report();"
                );
    }

    private void addJrBeanManagerImplInterface(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        ctClass.addInterface(cp.get(JrBeanManagerImpl.class.getName()));
        ctClass.addMethod(CtMethod.make(
                "public List getReinjectableJCDIs() {" +
                        "  return reinjectableJCDIs;" +
                        "}", ctClass));
        // Clears the bean, decorator, interceptor and name-based resolver caches.
        ctClass.addMethod(CtNewMethod.make(
                "public void jrClearResolverCaches() {" +
                        "  beanResolver.clear(); " +
                        "  decoratorResolver.clear(); " +
                        "  interceptorResolver.clear(); " +
                        "  nameBasedResolver.clear();" +
                        "}", ctClass));
        // The registry key is looked up through the bean class map; if no key was recorded for
        // that class, or the registry no longer holds it, nothing is removed.
        ctClass.addMethod(CtNewMethod.make(
                "public void jrClearInterceptorModelRegistry(Class beanClass) {" +
                        "  Object key = _interceptorRegistryKeyByBeanClass.get(beanClass);" +
                        "  if (key != null && interceptorModelRegistry.containsKey(key)) {" +
                        "    interceptorModelRegistry.remove(key); " +
                        "  }" +
                        "}", ctClass));
        ctClass.addMethod(CtNewMethod.make(
                "public void registerInterceptorModel(Object beanType, InterceptionModel model) {" +
                        "  " + BeanManagerImplUtil.class.getName() + ".registerInterceptorModel(beanType, model, _beansByInterceptorClassName, _interceptorRegistryKeyByBeanClass);" +
                        "}", ctClass));
        ctClass.addMethod(CtNewMethod.make(
                "public void registerDecorators(Object bean, List decorators) {" +
                        "  " + BeanManagerImplUtil.class.getName() + ".registerDecorators(bean, decorators, _beansByDecoratorClass);" +
                        "}", ctClass));
        ctClass.addMethod(CtNewMethod.make(
                "public Map getBeansByInterceptorClassName() {" +
                        "  return _beansByInterceptorClassName;" +
                        "}", ctClass));
        ctClass.addMethod(CtNewMethod.make(
                "public Map getBeansByDecoratorClass() {" +
                        "  return _beansByDecoratorClass;" +
                        "}", ctClass));
        // The observer is initialized and added only when Observers.isObserverMethodEnabled
        // accepts it for this manager; a disabled observer is left alone.
        ctClass.addMethod(CtNewMethod.make(
                "public void jrAddObserver(org.jboss.weld.bootstrap.ObserverInitializationContext observerInitializer) {" +
                        "  if (org.jboss.weld.util.Observers.isObserverMethodEnabled(observerInitializer.getObserver(), this)) {" +
                        "    observerInitializer.initialize();" +
                        "    addObserver(observerInitializer.getObserver());" +
                        "  }" +
                        "}", ctClass));

        // If no reloader is registered for this manager, the call has no effect.
        ctClass.addMethod(CtMethod.make("public void markDirty(Class klass) {"
                + "  Weld2Reloader reloader = Weld2Reloader.getInstance(this);"
                + "  if (reloader != null) {"
                + "    reloader.markDirty(klass);"
                + "  }"
                + "}", ctClass));


        ctClass.addInterface(cp.get(JrWeldBeanManager.class.getName()));
        // jrRescan uses the same lookup and likewise does nothing without a reloader.
        ctClass.addMethod(CtNewMethod.make(
                "public void jrRescan() {"
                + "  Weld2Reloader reloader = Weld2Reloader.getInstance(this);"
                + "  if (reloader != null) {"
                + "    reloader.doWeldRescan();"
                + "  }"
                + "}", ctClass));

        // import the packages of the types used in the isBeanEnabled signature
        JavassistUtil.importSignatureUsedPackage(cp, ctClass.getDeclaredMethod("isBeanEnabled"));

        // An Object overload that casts its argument and delegates to Weld's isBeanEnabled(Bean).
        // The simple name Bean resolves through the import above, and an argument that is not a
        // Bean throws ClassCastException.
        ctClass.addMethod(CtMethod.make(
                "public boolean isBeanEnabled(Object bean) {"
                        + "  return isBeanEnabled((Bean) bean);"
                        + "}", ctClass));
    }

    // beans registry must be updated on addBeans with JR changes
    private void useNewBeansOnRescan(CtClass ctClass) throws CannotCompileException, NotFoundException {
        // field names differ between Weld versions
        String enabledBeansField = JavassistUtil.getFirstExistingField(ctClass, new String[]{"enabledBeans", "beans"}).getName();
        // getFirstExistingField takes the first name found in array order, so enabledBeans is
        // preferred over beans and sharedBeans over transitiveBeans.
        String sharedBeansField = JavassistUtil.getFirstExistingField(ctClass, new String[]{"sharedBeans", "transitiveBeans"}).getName();
        // The registry is read from a registry field when the class declares one, and otherwise
        // from the services container. Either way it is cast to
        // JrSpecializationAndEnablementRegistry.
        String registry = "(" + JrSpecializationAndEnablementRegistry.class.getName() + ")" +
                (JavassistUtil.hasDeclaredField(ctClass, "registry") ?
                        "registry" :
                        "getServices().get(org.jboss.weld.bootstrap.SpecializationAndEnablementRegistry.class)");
        // Runs before each addBeans call. Only while the weld-beforeRequest monitor is active, the
        // beans that getBeansToRemove picks from the registry, the current beanSet and the
        // incoming beans ($1) are removed from beanSet and both chosen collections; an empty
        // result changes nothing.
        ctClass.getDeclaredMethod("addBeans").insertBefore(
                "{" +
                        "  if (MonitorUtil.isActive(\"weld-beforeRequest\")) {" +
                        "    Set beansToRemove = " + BeanManagerImplUtil.class.getName() + ".getBeansToRemove(" + registry + ", beanSet, $1);" +
                        "    if (!beansToRemove.isEmpty()) {" +
                        "      this.beanSet.removeAll(beansToRemove);" +
                        "      this." + enabledBeansField + ".removeAll(beansToRemove);" +
                        "      this." + sharedBeansField + ".removeAll(beansToRemove);" +
                        "    }" +
                        "  }" +
                        "}"
        );
    }

}
