/*
 * Adds trace logging for ambiguous resolution to Weld's validator. In
 * validateInjectionPointForDeploymentProblems each resolve call keeps its result. When tracing is
 * on and more than one bean comes back, each bean is logged with its class and the BeanManagerImpl
 * passed as the method's third argument. Each bean is then looked up by identity in that manager's
 * beans and accessible beans.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ValidatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Javassist compiles the inserted source with these imports, so Iterator, RIBean and the other
    // simple names used below can be written unqualified.
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld.bean");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // trace details of ambiguous dependency resolution
    CtMethod validateMethod =
        JavassistUtil.getDeclaredMethod(ctClass, "validateInjectionPointForDeploymentProblems");
    // A null result means the class declares no such method, and the class is then left unchanged.
    if (validateMethod != null) {
      // The second parameter's type becomes the cast in the generated loop, so the loop follows
      // whatever bean type this class declares there.
      String beanType = validateMethod.getParameterTypes()[1].getName();

      // Inside a replaced call, $1..$n name that call's own arguments, so the method's third
      // parameter is copied into a local first; the local must exist before insertBefore refers to
      // it.
      validateMethod.addLocalVariable("jrBeanManager", cp.get("org.jboss.weld.manager.BeanManagerImpl"));
      validateMethod.insertBefore("jrBeanManager = $3;");

      validateMethod.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // The original result is returned as is. For example, two resolved beans give one trace
          // line each, plus a line for whichever bean set holds each one by identity; the
          // accessible set is searched only when the first search misses.
          if (m.getMethodName().equals("resolve")) {
            m.replace("{ "
                      + "  $_ = $proceed($$); "
                      + "  Logger jrLogger = LoggerFactory.getLogger(\"Weld2\"); "
                      + "  if (jrLogger.isTraceEnabled() && $_.size() > 1) { "
                      + "    for (Iterator it = $_.iterator(); it.hasNext(); ) { "
                      + "      " + beanType + " bean = (" + beanType + ")it.next(); "
                      + "      jrLogger.trace(\"Ambiguous bean: {} aka {} with class {} in {}\", new Object[] { bean, MiscUtil.identityToString(bean), MiscUtil.identityToString(bean.getBeanClass()), MiscUtil.identityToString(jrBeanManager) }); "
                      + "      boolean found = false; "
                      + "      for (Iterator it2 = jrBeanManager.getBeans().iterator(); it2.hasNext(); ) { "
                      + "        if (bean == it2.next()) { "
                      + "          jrLogger.trace(\"Bean {} is in enabledBeans of {}\", MiscUtil.identityToString(bean), MiscUtil.identityToString(jrBeanManager)); "
                      + "          found = true; "
                      + "          break; "
                      + "        } "
                      + "      } "
                      + "      if (!found) { "
                      + "        for (Iterator it3 = jrBeanManager.getAccessibleBeans().iterator(); it3.hasNext(); ) { "
                      + "          if (bean == it3.next()) { "
                      + "            jrLogger.trace(\"Bean {} is among accessible beans of {}, own manager: {}\", "
                      + "                 new Object[] { MiscUtil.identityToString(bean), MiscUtil.identityToString(jrBeanManager), (bean instanceof RIBean ? MiscUtil.identityToString(((RIBean)bean).getBeanManager()) : null) }); "
                      + "            found = true; "
                      + "            break; "
                      + "          } "
                      + "        } "
                      + "      } "
                      + "    } "               
                      + "  }"
                      + "}");
          }
        }
      });
    }

  }

}
