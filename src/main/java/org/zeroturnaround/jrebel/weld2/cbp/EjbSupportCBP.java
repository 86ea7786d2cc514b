/*
 * Gives Weld's EJB support class a JrEjbSupport view and changes how it builds session beans
 * during reloads. getEjbDescriptors exposes the ejbDescriptors field. createSessionBean is
 * rewritten so that, while the manager's Weld2Reloader is reloading bean definitions or
 * rescanning, a matching existing session bean is reused before a new one is created.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrEJbDescriptors;
import org.zeroturnaround.jrebel.core.weld.JrEjbSupport;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

public class EjbSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage(JrEJbDescriptors.class.getName());
 
    ctClass.addInterface(cp.get(JrEjbSupport.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
      "public JrEJbDescriptors getEjbDescriptors() { " +
      " return ejbDescriptors;" + 
      "}"
      , ctClass
    ));

    // This import must come before instrumentCreateSessionBean compiles its replacement source,
    // which names Weld2Reloader unqualified.
    cp.importPackage("org.zeroturnaround.jrebel.weld2");
    instrumentCreateSessionBean(cp, ctClass);
  }
  
  private void instrumentCreateSessionBean(final ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod createSessionBean = ctClass.getDeclaredMethod("createSessionBean", cp.get(new String[]{
        "org.jboss.weld.module.ejb.InternalEjbDescriptor",
        "org.jboss.weld.annotated.slim.SlimAnnotatedType",
        "org.jboss.weld.bootstrap.BeanDeployerEnvironment",
        "org.jboss.weld.manager.BeanManagerImpl",
        "org.jboss.weld.resources.ClassTransformer"
      }));
      // In the replacement, $1 and $4 are the arguments of the replaced of call, not of
      // createSessionBean. manager must resolve within createSessionBean for the source to
      // compile.
      createSessionBean.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("of".equals(m.getMethodName())) {
            // Outside a reload or rescan, or when findMatchingExistingSessionBean returns null,
            // the original of call runs with its own arguments.
            m.replace(
              "Weld2Reloader reloader = Weld2Reloader.getInstance(manager);" +
              "if (reloader.isReloadingBeanDefinitions() || reloader.isRescanning()) { " +
              "  $_ = " + Weld2BeanReloadHelper.class.getName() + ".findMatchingExistingSessionBean($4.getJavaClass(), $1.getQualifiers(), manager);" +
              "}" +
              "if ($_ == null) { " +
              " $_ = $proceed($$);" +
              "}"
            );
          }
        }
      });
    } catch (NotFoundException e) {
      // When the five-argument createSessionBean is absent, only a warning is logged, and the
      // interface and getter already added in process stay in place.
      log.warn("Method \"createSessionBean\" not found: " + e.getClass().getName() + ": " + e.getMessage());
    }
  }

}
