/*
 * Patches a Weld field injection point so that a cacheable point skips injecting a field into the
 * same target again while the producer of its resolved bean is the same object. It also logs a
 * warning when a reference lookup fails during a reload of bean definitions, and then rethrows the
 * failure. The patched inject reads and writes one static map keyed by target instance, whose
 * values map each field's generic string to a weak reference to the producer seen at the last
 * injection. The caching policy keys the cached output on the same flag that picks the proxy
 * accessor name.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * FieldInjectionPoint is responsible for setting value of field. It gets called from injection target.
 * In here we only ensure that we don't reinject if producers hasn't changed.
 */
public class FieldInjectionPointCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final static String LOG = "LoggerFactory.getLogger(\"Weld2\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.bean.proxy");
    cp.importPackage("org.jboss.weld.interceptor.util.proxy");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.Weld2Reloader");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // One map shared by all instances of the patched class; the synchronized wrapper guards its
    // own get and put calls. Each value is a HashMap from accessibleField.toGenericString() to a
    // WeakReference of the producer.
    ctClass.addField(CtField.make("private static final Map __jrProducersAtInjectionTime = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));

    // The accessor name depends on whether TargetInstanceProxy in this pool declares
    // weld_getTargetInstance. If it does not, getTargetInstance is used, so the generated call
    // compiles against the Weld class that is present.
    String getTargetInstance = "getTargetInstance";
    if (JavassistUtil.hasDeclaredMethod(cp, "org.jboss.weld.interceptor.util.proxy.TargetInstanceProxy", "weld_getTargetInstance")) {
      getTargetInstance = "weld_getTargetInstance";
    }

    //prevent reinjecting same field from changed managedBean object
    CtMethod m = ctClass.getDeclaredMethod("inject");
    // Runs before the original body. Proxies are unwrapped so the map key is the real target, and
    // the bean for this point ($0) is resolved through the second argument. Example: the first
    // inject into target T stores producer P under the field's string; a later call for T with the
    // same P returns early and the field keeps its value; after a reload gives producer P2, the
    // field is injected and P2 is stored. If the bean is not an AbstractBean or its producer is
    // null, nothing is recorded and injection always proceeds.
    m.insertBefore("if (this.cacheable) {" +
        "  Object target = $1;" +
        "  if (!($1 instanceof DecoratorProxy) && $1 instanceof TargetInstanceProxy)" +
        //DecoratorProxy#getTargetInstance returns another proxy
        "    target = ((TargetInstanceProxy) $1)." + getTargetInstance + "();  " +
        "  Object bean = $2.resolve($2.getBeans($0));" +
        "  if (bean instanceof AbstractBean) {" +
        "    Object producer = ((AbstractBean) bean).getProducer();" +
        "    Map producersByField = __jrProducersAtInjectionTime.get(target);" +
        "    if (producersByField != null && producer != null) {" +
        "      WeakReference ref = (WeakReference) producersByField.get(accessibleField.toGenericString());" +
        "      if (ref != null && producer == ref.get()) {" +
        "        " + LOG + ".info(\"Not reinjecting {}.{} because the producer hasn't changed\", " +
        "          MiscUtil.identityToString(target), accessibleField.toGenericString());" +
        "        return;" +
        "      }" +
        "    }" +
        "    if (producer != null) {" +
        "      if (producersByField == null) {" +
        "        producersByField = new HashMap();" +
        "        __jrProducersAtInjectionTime.put(target, producersByField);" +
        "      }" +
        "      producersByField.put(accessibleField.toGenericString(), new WeakReference(producer));" +
        "    }" +
        "  }" +
        "}");

    // log a warning when the reference to inject cannot be obtained while bean definitions are reloading
    String methodCall = "try {" +
        "  $_ = $proceed($$);" +
        "} catch (IllegalArgumentException e) {" +
        "  if (Weld2Reloader.getInstance(manager).isReloadingBeanDefinitions()) { " +
        "    " + LOG + ".warnEcho(\"Failed to inject field '{}' in bean instance '{}'. The intended object to inject was not found or did not qualify.\", new Object[] { accessibleField.getName(), instanceToInject });" +
        "  }" +
        "  throw e;" +
        "}";

    // Wraps every call named getInjectableReference or getReference inside inject. $_ keeps the
    // original result and the exception is always rethrown, so the only change is the warning
    // while Weld2Reloader reports that bean definitions are reloading.
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getInjectableReference") || m.getMethodName().equals("getReference")) {
          m.replace(methodCall);
        }
      }
    });
  }

  /**
   * Keys cached transformed bytes on the accessor-name flag, so output compiled for one accessor
   * name is not reused where the other one applies.
   */
  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(
        JavassistUtil.hasDeclaredMethod(cp, "org.jboss.weld.interceptor.util.proxy.TargetInstanceProxy", "weld_getTargetInstance")
    );
  }
}
