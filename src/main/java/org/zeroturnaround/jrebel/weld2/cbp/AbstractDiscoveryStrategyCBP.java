/*
 * Rewrites a Weld discovery-strategy class so that its bean discovery can be rerun on demand, and
 * so that results from a normal discovery are handed to WeldBeanDeploymentArchiveUtil. The class
 * gains the JrDiscoveryStrategy interface, a per-thread reload flag, a jrPerformDiscovery wrapper
 * that sets the flag around performDiscovery, and jrClassForName. Calls to processAllDiscovery or
 * processAnnotatedDiscovery inside performDiscovery are wrapped. When the flag is not set, the
 * resulting archive is passed on together with the strategy and an optional JrBeanArchiveBuilder.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.deployment.JrBeanArchiveBuilder;
import org.zeroturnaround.jrebel.core.weld.deployment.JrDiscoveryStrategy;
import org.zeroturnaround.jrebel.core.weld.deployment.JrWeldBeanDeploymentArchive;

public class AbstractDiscoveryStrategyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names such as Set, Boolean and
    // ThreadLocal when Javassist compiles them.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("java.util");

    ctClass.addInterface(cp.get(JrDiscoveryStrategy.class.getName()));
    // Holds Boolean.TRUE only while the current thread is inside jrPerformDiscovery. Because it is
    // a ThreadLocal, a normal discovery on another thread still sees null.
    ctClass.addField(CtField.make("private ThreadLocal reload = new ThreadLocal();", ctClass));
    // The finally block clears the flag even if performDiscovery throws, so a failed rerun does
    // not make later discoveries on this thread look like reruns.
    ctClass.addMethod(CtNewMethod.make("public Set jrPerformDiscovery() { " +
                                   " try {" +
                                   "   reload.set(Boolean.TRUE);" +
                                   "   return performDiscovery();" +
                                   " } finally {" +
                                   "   reload.set(null);" +
                                   " }" +
                                   "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public Class jrClassForName(String name) {" +
                                   "  return resourceLoader.classForName(name);" +
                                   "}", ctClass));

    ctClass.getDeclaredMethod("performDiscovery")
            .instrument(new ExprEditor() {
              public void edit(MethodCall m)
                      throws CannotCompileException {
                if ("processAllDiscovery".equals(m.getMethodName()) || ("processAnnotatedDiscovery".equals(m.getMethodName()))) {

                  // Here $_ is the call's result, $1 its first argument and $0 the strategy. The
                  // original call always runs first. When the first argument is not a
                  // JrBeanArchiveBuilder, null is passed in its place.
                  m.replace("$_ = $proceed($$);" +
                                    "if (!Boolean.TRUE.equals(reload.get())) {" +
                                    "  " + JrBeanArchiveBuilder.class.getName() + " jbab = null;" +
                                    "  if ($1 instanceof " + JrBeanArchiveBuilder.class.getName() + ") {" +
                                    "    jbab = (" + JrBeanArchiveBuilder.class.getName() + ") $1;" +
                                    "  }" +
                                    "  new WeldBeanDeploymentArchiveUtil(" +
                                    "      (" + JrWeldBeanDeploymentArchive.class.getName() + ") $_, $0, jbab);" +
                                    "}");
                }
              }
            });
  }
}
