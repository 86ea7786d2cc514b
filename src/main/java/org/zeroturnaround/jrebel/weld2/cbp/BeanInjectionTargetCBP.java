/*
 * Hooks the decorator resolution in initializeAfterBeanDiscovery so that the resolved decorators
 * for a bean are also recorded in the bean manager, when that manager implements
 * JrBeanManagerImpl.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BeanInjectionTargetCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(final ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.jboss.weld.bootstrap");
        ctClass.getDeclaredMethod("initializeAfterBeanDiscovery").instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // The original result is kept unchanged as $_. Registration is skipped for a null
                // or empty list or for a bean manager without the JrBeanManagerImpl interface.
                if ("resolveDecorators".equals(m.getMethodName())) {
                    m.replace(
                            "{" +
                                    "  $_ = $proceed($$);" +
                                    "  if ($_ != null && !$_.isEmpty() && (beanManager instanceof JrBeanManagerImpl)) {" +
                                    "    ((JrBeanManagerImpl)beanManager).registerDecorators(getBean(), $_);" +
                                    "  }" +
                                    "}"
                    );
                }
            }
        });
    }
}
