/*
 * Wraps each getResources call in the scanner's scan method between MonitorUtil enter and exit on
 * the jrWeldLoadTransparent name, so resource lookups made during scanning run inside that marked
 * section.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultBeanArchiveScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // The finally block runs exit even when getResources throws, which keeps every enter
        // paired with an exit.
        CBPs.process(cp, ctClass)
            .importPackage("org.zeroturnaround.javarebel.integration.util")
            .instrument("scan", CBPs.replaceMethodCall("getResources",
                "MonitorUtil.enter(\"jrWeldLoadTransparent\");" +
                    "try {" +
                    "  $_ = $proceed($$);" +
                    "} finally {" +
                    "  MonitorUtil.exit(\"jrWeldLoadTransparent\");" +
                    "}"));
    }

}
