/*
 * Prepends a check to inject so that, while Weld2Reloader reports the bean manager as reloading, a
 * JrInstantiator reprocesses the target before normal injection runs.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class BasicInjectionTargetCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.jboss.weld.injection.producer");
        cp.importPackage("org.zeroturnaround.jrebel.weld2");

        // $1 and $2 are inject's first and second arguments, and reprocess receives them in
        // swapped order.
        ctClass.getDeclaredMethod("inject").insertBefore(
            "if (instantiator instanceof JrInstantiator && Weld2Reloader.isReloading(beanManager)) {" +
                "  ((JrInstantiator) instantiator).reprocess($2, beanManager, $1);" +
                "}");
    }
}
