package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the nested DirectoryEntry class and its constructors public, so the code that
 * FileSystemBeanArchiveHandlerCBP adds to handle can create entries. The nested class is a class
 * file of its own, so the change must be made when it loads.
 */
public class FileSystemBeanArchiveHandlerDirectoryEntryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.setModifiers(Modifier.setPublic(ctClass.getModifiers()));
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      ctConstructor.setModifiers(Modifier.setPublic(ctConstructor.getModifiers()));
    }
  }
}
