/*
 * Marks the Weld URL scanner class as a JrURLScanner and prepends a class loader resource lookup
 * to scanDirectories(File[], Set, Set).
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.io.File;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.deployment.JrURLScanner;

public class URLScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrURLScanner.class.getName()));

    // look up a non-existent resource through the class loader before scanning directories
    CtMethod method =
        ctClass.getDeclaredMethod("scanDirectories", cp.get(new String[] {
            File[].class.getName(), Set.class.getName(), Set.class.getName() }));
    // The null check skips the lookup when classLoader is unset; otherwise the lookup runs on each
    // scanDirectories call and its result is discarded.
    method.insertBefore("{   if (classLoader != null) {   classLoader.getResource(\"non-existant-resource\");   }} ");
  }

}
