/*
 * Instruments the handle method so each call it makes to handleDirectory or handleFile first
 * collects extra paths for the same file and scans them. Each of those paths is then fed back
 * through handleDirectory as a new DirectoryEntry. The original call still runs when no extra
 * paths remain or no rescan is active. The nested DirectoryEntry type is opened up first because
 * the injected code constructs it.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.WebAppBeanArchiveScannerUtil;
import org.jboss.weld.WeldBeanDeploymentArchiveUtil;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FileSystemBeanArchiveHandlerCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets the injected source name Collection, Iterator and File without package prefixes.
    classPool.importPackage("java.util");
    classPool.importPackage("java.io");
    // Runs before the editor below, so the DirectoryEntry class and its constructors are already
    // public when the injected code that builds them is compiled.
    processNestedDirectoryEntryClass(ctClass);
    ctClass.getDeclaredMethod("handle").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("handleDirectory") || m.getMethodName().equals("handleFile")) {
          // In the replacement, file is a local of handle and $2 is the call's second argument.
          // Removing file leaves only the other paths: for example, {file, a} becomes {a}. While a
          // rescan is active, the original call is then skipped and a is handled as a directory
          // entry.
          m.replace(
              "Collection jrFiles = " + WebAppBeanArchiveScannerUtil.class.getName() + ".getRebelPaths(file);" +
              "jrFiles.remove(file);" +
              WebAppBeanArchiveScannerUtil.class.getName() + ".scanFile(file, jrFiles, $2);" +
              "if (jrFiles.isEmpty() || !" + WeldBeanDeploymentArchiveUtil.class.getName() + ".isRescanActive()) {" +
              "    $_ = $proceed($$);" +
              "}" +
              "if (!jrFiles.isEmpty()) {" +
              "  Iterator it = jrFiles.iterator();" +
              "  while (it.hasNext()) {" +
              "    File f = (File)it.next();" +
              "    handleDirectory(new org.jboss.weld.environment.deployment.discovery.FileSystemBeanArchiveHandler$DirectoryEntry().setFile(f), $2);" +
              "  }" +
              "}"
          );
        }
      }
    });
  }

  private void processNestedDirectoryEntryClass(CtClass ctClass) throws NotFoundException {
    for (CtClass nested : ctClass.getNestedClasses()) {
      if (nested.getSimpleName().contains("DirectoryEntry")) {
        nested.setModifiers(Modifier.setPublic(nested.getModifiers()));
        for (CtConstructor ctConstructor : nested.getDeclaredConstructors()) {
          ctConstructor.setModifiers(Modifier.setPublic(ctConstructor.getModifiers()));
        }
      }
    }
  }
}
