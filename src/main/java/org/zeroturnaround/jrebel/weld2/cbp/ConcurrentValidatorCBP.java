/*
 * Patches validateBeanNames with a Javassist expression editor that rewrites each keySet call
 * inside it and leaves all other calls untouched.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Instruments validateBeanNames so that right after keySet() is taken, the entry
 * for the first bean name is fetched from the same map.
 */
public class ConcurrentValidatorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");

        CtMethod m = ctClass.getDeclaredMethod("validateBeanNames");
        m.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // Calls are matched by method name only, so every keySet call in the method is
                // rewritten, whatever its receiver.
                if ("keySet".equals(m.getMethodName())) {
                    // $_ still receives the original key set, so later code sees the same value;
                    // the empty check matters because iterator().next() would throw
                    // NoSuchElementException on an empty set, and $0 is the map that keySet was
                    // called on.
                    m.replace("$_ = $proceed($$);" +
                        "if (!$_.isEmpty()) {" +
                        "  $0.get($_.iterator().next());" +
                        "}");
                }
            }
        });

    }
}
