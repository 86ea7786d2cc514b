/*
 * Builds a Javassist source fragment that other generated methods splice in, which refires the
 * ProcessAnnotatedType event for a reloaded type so extensions can replace that type again.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AnnotatedTypeCBPHelper {

  public static String reapplyExtensionsSource(ClassPool cp, String typeVar, String beanManager) {
    // If the pool cannot see SyntheticExtension, the fragment is empty and callers splice in
    // nothing. typeVar must name an assignable variable, and the target class must declare
    // jrLogger. When an extension changed the type, the variable is rebuilt from the replacement
    // and the type's interceptor model entry is removed.
    if (!JavassistUtil.hasClass(cp, "org.jboss.weld.bootstrap.SyntheticExtension")) {
      return "";
    } else {
      return "ProcessAnnotatedTypeImpl jrTypeEvent = ((ContainerLifecycleEvents)" + beanManager + ".getServices().get(ContainerLifecycleEvents.class))" +
                     "    .fireProcessAnnotatedType(" + beanManager + ", SlimAnnotatedTypeContext.of(" + typeVar + ".slim()));" +

                     "if (jrTypeEvent != null && !jrTypeEvent.isVeto() && jrTypeEvent.isDirty()) {" +
                     "  SlimAnnotatedType jrReplacedType = jrTypeEvent.getResultingAnnotatedType();" +
                     "  jrLogger.info(\"Got replaced type for {}: {}\", " + typeVar + ".slim(), jrReplacedType);" +
                     "  " + typeVar + " = EnhancedAnnotatedTypeImpl.of(jrReplacedType, (ClassTransformer)" + beanManager + ".getServices().get(ClassTransformer.class));" +
                     "  " + beanManager + ".getInterceptorModelRegistry().remove(jrReplacedType);" +
                     "}";
    }
  }

}
