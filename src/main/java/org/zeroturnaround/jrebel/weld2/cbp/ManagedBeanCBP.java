/*
 * Rewrites Weld's managed bean class so that a bean can be rebuilt in place after its class
 * changes, and its live instances re-injected. Each bean registers itself as a hierarchy reload
 * listener on its type. A reload event only marks the bean dirty through Weld2BeanReloadHelper. A
 * later jrReload loads the new annotated type and passes it to reloadTypeInfo, which refreshes
 * attributes, id, qualifiers, type info and producer. Every instance returned by create is stored
 * with its creational context, so jrReinject can run the current producer's inject over each
 * stored instance.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.bean.JrCommonBean;
import org.jboss.weld.bean.JrManagedBeanContext;
import org.jboss.weld.bootstrap.JrReloadable;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.core.weld.JrRIBean;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class ManagedBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.annotated.enhanced.jlr");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.jboss.weld.bean.attributes");
    cp.importPackage("org.jboss.weld.bean.proxy");
    cp.importPackage("org.jboss.weld.bootstrap.events");
    cp.importPackage("org.jboss.weld.injection.producer");
    cp.importPackage("org.jboss.weld.resources");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");

    JavassistUtil.importUsedPackage(cp, ctClass);

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(JrReloadable.class.getName()));

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));

    // Keys are instances returned by create and values are JrManagedBeanContext objects wrapping
    // their CreationalContext. The map is wrapped in synchronizedMap because create may run on
    // several threads.
    ctClass.addField(CtField.make("private final Map _instances = Collections.synchronizedMap(new WeakIdentityHashMap());", ctClass));
    // Records the class of the producer the bean had right after construction.
    ctClass.addField(CtField.make("private final Class jrOriginalProducerClass;", ctClass));

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    // Only constructors that call super get the inserted code, so a constructor that delegates to
    // this(...) does not register the listener a second time.
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        // Registers the bean, wrapped by WeakUtil.weak, for reload events on this.type and its
        // hierarchy; onClassEvent below is the callback.
        cs[i].insertAfter("ClassReloadRegistry.getInstance().addHierarchyReloadListener(this.type, " + WeakUtil.class.getName() + ".weak($0));" +
                                  "jrOriginalProducerClass = getProducer().getClass();");
      }
    }

    // For JrCommonBean subclasses, attributes are recomputed from the new type, and the id is
    // recomputed for the plain ManagedBean class. Specialization is reapplied, and changed
    // qualifiers are passed to markInjectionPointDirty. The type fields, type info and producer
    // are then replaced, with extensions refired in between. Comparing the instantiator's toString
    // before and after detects a constructor change, which triggers cleanup from the bean store. A
    // failed cleanup is only logged.
    ctClass.addMethod(CtNewMethod.make("private void reloadTypeInfo(" + EnhancedAnnotatedType.class
            .getName() + " annotatedType)" +
                                   "{ " +
                                   "  if (this instanceof " + JrCommonBean.class.getName() + ") { " +
                                   "    Set oldQualifiers = getQualifiers();" +
                                   "    BeanAttributes attributes = BeanAttributesFactory.forBean(annotatedType, beanManager);" +
                                   "    " + JrCommonBean.class.getName() + " jrCommonBean = (" + JrCommonBean.class.getName() + ")this;" +
                                   "    jrCommonBean.jrUpdateAttributes(attributes); " +
                                   "     if (this.getClass().getSimpleName().equals(\"ManagedBean\")) {" +
                                   "      jrCommonBean.jrUpdateId(" + getCreateIdMethodCall(ctClass) + "); " +
                                   "    }" +
                                   "    if (this.isSpecializing()) {" +
                                   "      this.postSpecialize();" +
                                   "    }" +
                                   "    if (!oldQualifiers.equals(getQualifiers())) {" +
                                   "      jrLogger.info(\"Qualifiers changed of {} from {}\", this, oldQualifiers);" +
                                   "      " + Weld2BeanReloadHelper.class.getName() + ".markInjectionPointDirty(this, oldQualifiers);" +
                                   "    }" +
                                   "  }" +
                                   "  this.enhancedAnnotatedItem = annotatedType;" +
                                   "  this.annotatedType = annotatedType.slim();" +
                                   "  this.initType();" +
                                   "  String constructorOld = (getProducer() instanceof BasicInjectionTarget) ? ((BasicInjectionTarget)getProducer()).getInstantiator().toString() : \"\";" +
                                   "  EnhancedAnnotatedType enhancedAnnotated = getEnhancedAnnotated();" +
                                   AnnotatedTypeCBPHelper.reapplyExtensionsSource(cp, "enhancedAnnotated", "beanManager") +
                                   "  BasicInjectionTarget injectionTarget = beanManager.getLocalInjectionTargetFactory(enhancedAnnotated).createInjectionTarget(enhancedAnnotated, this, false);" +
                                   "  setProducer(injectionTarget);" +
                                   "  String constructorNew = (getProducer() instanceof BasicInjectionTarget) ? ((BasicInjectionTarget)getProducer()).getInstantiator().toString() : \"\";" +
                                   "  if (!constructorOld.equals(constructorNew)) {" +
                                   "    try {" +
                                   "      ((" + JrRIBean.class.getName() + ")this).jrCleanupFromBeanStore();" +
                                   "    }catch (Exception e) {" +
                                   "      jrLogger.warn(\"Cleanup failed {}\", e.getMessage(), e);" +
                                   "    }" +
                                   "  }" +
                                   "  " + Weld2Reloader.class.getName() + ".managedBeanChanged(this);" +
                                   "}", ctClass));

    // The map's lock is held for the whole loop, because iterating a synchronizedMap's views
    // requires manual locking. Each instance is re-injected between ctx.enter and ctx.exit, with
    // exit in finally. A failure on one instance is logged and the loop continues.
    ctClass.addMethod(CtNewMethod.make("public void jrReinject() {" +
                                   "  try {" +
                                   "    synchronized(_instances) {" +
                                   "      for (Iterator i = _instances.entrySet().iterator(); i.hasNext(); ) {" +
                                   "        Map$Entry me = (Map$Entry) i.next();" +
                                   "        Object o = me.getKey();" +
                                   "        " + JrManagedBeanContext.class.getName() + " ctx = (" + JrManagedBeanContext.class.getName() + ") me.getValue();" +
                                   "        CreationalContext cc = (CreationalContext) ctx.getCreationalContext();" +
                                   "        ctx.enter();" +
                                   "        try {" +
                                   "          getProducer().inject(o, cc);" +
                                   "        } catch (Exception e) {" +
                                   "          jrLogger.info(\"Inject/PostConstruct failed on '\" + $0 + \"' [\" + $0.type + \"] maybe wrong context, scope: \", e);" +
                                   "        } finally {" +
                                   "          ctx.exit();" +
                                   "        }" +
                                   "      }" +
                                   "    } " +
                                   "    jrLogger.info(\"Reinjected references to '\" + this + \"' [\" + this.type + \"]\");" +
                                   "  }" +
                                   "  catch (Exception e) {" +
                                   "    jrLogger.errorEcho(\"Failed to inject references to '\" + $0 + \"' [\" + $0.type + \"]\", e);" +
                                   "  }" +
                                   "}", ctClass));

    addJrReloadableInterface(cp, ctClass);

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                                   "  return ClassEventListener.PRIORITY_DEFAULT + 10000;" +
                                   "}", ctClass));

    // Events other than RELOADED and DEPENDENCY_RELOADED are ignored unless changeTypes contains
    // ONLY_BODY, so a load event with body-only changes still marks the bean dirty. The actual
    // rebuild is deferred to jrReload.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz, Collection changeTypes) {" +
                                   "  if (eventType != ClassEventListener.EVENT_RELOADED && eventType != ClassEventListener.EVENT_DEPENDENCY_RELOADED && " +
                                   "      !changeTypes.contains(ClassEventListener.ChangeType.ONLY_BODY)) {" +
                                   "    jrLogger.info(\"Class load/reload event on {}, but ignored.\", clazz.getSimpleName());" +
                                   "    return; " +
                                   "  }" +
                                   "  jrLogger.info(\"Class reload event on {}\", clazz.getSimpleName());" +
                                   "  " + Weld2BeanReloadHelper.class.getName() + ".markDirty(this);" +
                                   "}", ctClass));

    // $_ is the new instance and $1 the CreationalContext passed to create. Recording them here is
    // what gives jrReinject its instance list. insertAfter code runs only on normal return, so a
    // creation that throws is not recorded.
    ctClass.getDeclaredMethod("create").insertAfter("{" +
                                                            "  _instances.put($_, new " + JrManagedBeanContext.class.getName() + "($1));" +
                                                            "}");
  }

  /**
   * When createId returns String (see isWeld20), the id is assembled from the prefix, separators,
   * bean manager id and createId. Otherwise createId(attributes, annotatedType) is used. The text
   * is compiled inside reloadTypeInfo, where attributes and annotatedType are in scope.
   */
  private String getCreateIdMethodCall(CtClass ctClass) throws NotFoundException {
    return isWeld20(ctClass) ? "CommonBean.BEAN_ID_PREFIX + BEAN_ID_SEPARATOR + beanManager.getId() + BEAN_ID_SEPARATOR + createId(org.jboss.weld.bean.ManagedBean.class.getSimpleName(), annotatedType)" : "createId(attributes, annotatedType)";
  }

  private void addJrReloadableInterface(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Set by jrMarkDirty and cleared only after reloadTypeInfo returns, so a reload that throws
    // leaves the bean dirty.
    ctClass.addField(CtField.make("private boolean _isDirty = false;", ctClass));
    // The new type is loaded from this.type and the BDA id of the current annotatedType, whose
    // identifier must be an AnnotatedTypeIdentifier.
    ctClass.addMethod(CtNewMethod.make("public void jrReload() {" +
                                   "  " + EnhancedAnnotatedType.class.getName() + " newType = " + Weld2BeanReloadHelper.class.getName() + ".loadEnhancedAnnotationType(" +
                                   "      this.type, this.beanManager, ((AnnotatedTypeIdentifier)annotatedType.getIdentifier()).getBdaId());" +
                                   "  this.reloadTypeInfo(newType);" +
                                   "  _isDirty = false;" +
                                   "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsDirty() {" +
                                   "  return _isDirty;" +
                                   "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrMarkDirty() {" +
                                   "  _isDirty = true;" +
                                   "}", ctClass));
  }

  /**
   * Looks up createId by name only. If it is missing, the RuntimeException aborts processing of
   * the whole class.
   */
  private boolean isWeld20(CtClass ctClass) {
    try {
      CtMethod method = ctClass.getDeclaredMethod("createId");
      return method.getReturnType().getName().equals(String.class.getName());
    } catch (NotFoundException e) {
      throw new RuntimeException("Unknown Weld version detected: no method crateId");
    }
  }

  /**
   * Cached bytecode is keyed on whether SyntheticExtension is present, because reloadTypeInfo
   * splices in the extension fragment.
   */
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp, new String[]{
            "org.jboss.weld.bootstrap.SyntheticExtension"
    });
  }
}
