/*
 * Adds the JrRIBean interface to the bean class, with jrCleanupFromBeanStore. That method removes
 * the bean's entry from the bean store of its scope's context, but only when the context is an
 * AbstractSharedContext and its bean store is not null. Which identifier is used depends on
 * whether BeanIdentifier exists and CommonBean has getIdentifier. The same flag also keys the
 * cache. getQualifierInstances is also edited so that its first read of the qualifiers field
 * yields null. Both the context and contexts package pairs are imported so that the injected names
 * resolve whichever package exists.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.JrRIBean;

public class RIBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.context");
    cp.importPackage("org.jboss.weld.context.beanstore");
    cp.importPackage("org.jboss.weld.contexts");
    cp.importPackage("org.jboss.weld.contexts.beanstore");

    ctClass.addInterface(cp.get(JrRIBean.class.getName()));

    CtMethod method;
    // Throws NotFoundException if CommonBean is not in the pool, which aborts processing.
    boolean hasGetIdentifierMethod = hasGetIdentifierMethod(cp);
    if (hasGetIdentifierMethod) {
      // The contextual instance strategy is destroyed first only when this class declares
      // getContextualInstanceStrategy; otherwise that statement is left out of the generated
      // source.
      method = CtNewMethod.make(
          "public void jrCleanupFromBeanStore() {"
          + "  " + (JavassistUtil.hasDeclaredMethod(ctClass, "getContextualInstanceStrategy") ? "getContextualInstanceStrategy().destroy(this);" : "")
          + "  Object context = beanManager.getContext(getScope());"
          + "  if (context instanceof AbstractSharedContext) {"
          + "    BeanStore beanStore = ((AbstractSharedContext) context).getBeanStore();"
          + "    if (beanStore != null) {"
          + "      beanStore.remove(getIdentifier());"
          + "    }"
          + "  }"
          + "}",
          ctClass
      );
    } else {
      // The older layout keys bean store entries by getId() and has no strategy to destroy.
      method = CtNewMethod.make(
          "public void jrCleanupFromBeanStore() {"
          + "  Object context = beanManager.getContext(getScope());"
          + "  if (context instanceof AbstractSharedContext) {"
          + "    BeanStore beanStore = ((AbstractSharedContext) context).getBeanStore();"
          + "    if (beanStore != null) {"
          + "      beanStore.remove(getId());"
          + "    }"
          + "  }"
          + "}",
          ctClass
      );
    }
    ctClass.addMethod(method);

    // Only the first read of qualifiers in bytecode order is replaced with null; writes and later
    // reads still use the real field.
    ctClass.getDeclaredMethod("getQualifierInstances").instrument(new ExprEditor() {
      boolean first = true;
      @Override
      public void edit(FieldAccess f) throws CannotCompileException {
        if (first && "qualifiers".equals(f.getFieldName()) && f.isReader()) {
          f.replace("$_ = null;");
          first = false;
        }
      }
    });
  }

  private boolean hasGetIdentifierMethod(ClassPool cp)
      throws NotFoundException {
    final CtClass distantParentClass = cp.get("org.jboss.weld.bean.CommonBean");
    return JavassistUtil.hasClass(cp, "org.jboss.weld.serialization.spi.BeanIdentifier")
        && JavassistUtil.hasMethod(distantParentClass, "getIdentifier");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    try {
      // The cached bytecode is keyed on the single flag, so each identifier layout gets its own
      // entry. When CommonBean cannot be found, the result is never cached.
      return CachingPolicy.keyOnFlags(hasGetIdentifierMethod(cp));
    } catch (NotFoundException e) {
      return CachingPolicy.NEVER;
    }
  }

}
