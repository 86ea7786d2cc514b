/*
 * Lets an UnbackedAnnotatedType notice that its Java class was reloaded and produce a fresh copy.
 * process stores the constructor's source, plus the SharedObjectCache when constructors take one,
 * and a creation timestamp from ClassReloadRegistry. implementJrSlimAnnotatedType then adds
 * hasChanged and getLatest, which compare that timestamp and rebuild from the stored values. The
 * hasSharedObjectCache field carries the detection result from process into the generated code, so
 * both methods must run for the same class in that order.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.slim.JrSlimAnnotatedType;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class UnbackedAnnotatedTypeCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * Source expression pasted into generated code; LoggerFactory resolves through the packages
   * imported in process.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";
  
  private boolean hasSharedObjectCache;

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.jboss.weld.resources");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.annotated.slim.unbacked");
    JavassistUtil.importUsedPackage(cp, ctClass);

    // detect whether the constructors take a SharedObjectCache
    hasSharedObjectCache = hasSharedObjectCache(ctClass);

    // Stays zero until a constructor hook stores the value returned by
    // ClassReloadRegistry.addClass.
    ctClass.addField(CtField.make("private long _creationTimestamp = 0L;", ctClass));
    ctClass.addField(CtField.make("private final AnnotatedType _source;", ctClass));
    if (hasSharedObjectCache) {
      ctClass.addField(CtField.make("private final org.jboss.weld.resources.SharedObjectCache _sharedObjectCache;", ctClass));
    }

    // track creation/change of the object
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Only super-calling constructors get the hook, so the final _source and _sharedObjectCache
      // are assigned once per object even when constructors chain through this(...).
      if (c.callsSuper()) {
        c.insertAfter("_source = source;"
                      + (hasSharedObjectCache ? "_sharedObjectCache = cache;" : "")
                      + "_creationTimestamp = ClassReloadRegistry.getInstance().addClass(this.javaClass);");
      }
    }
    implementJrSlimAnnotatedType(cp, ctClass);
  }

  public void implementJrSlimAnnotatedType(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrSlimAnnotatedType.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make("public boolean hasChanged() { "
                                       + " return ClassReloadRegistry.getInstance().hasChanged(this.javaClass, this._creationTimestamp); "
                                       + "}",
                                       ctClass));

    // Example: an instance created at timestamp t returns itself until its class reloads. Then
    // hasChanged is true, the cache is cleaned, and a new instance is built from _source and
    // identifier, whose own constructor hook records a fresh timestamp.
    ctClass.addMethod(CtNewMethod.make("public SlimAnnotatedType getLatest() { "
                                       + " if (hasChanged()) { "
                                       + "   " + JR_LOG + ".trace(\"Reloading UnbackedAnnotatedType for {}\", this.javaClass);"
                                       + (hasSharedObjectCache ? "_sharedObjectCache.cleanup();" : "")
                                       + "   return new UnbackedAnnotatedType(_source, identifier" + (hasSharedObjectCache ? ", _sharedObjectCache" : "") + ");"
                                       + " } else { "
                                       + "   return this;"
                                       + " }"
                                       + "}",
                                       ctClass));
  }

  private static boolean hasSharedObjectCache(CtClass ctClass) {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      // Matches on the descriptor text, e.g. one containing
      // Lorg/jboss/weld/resources/SharedObjectCache;, and returns at the first hit; with no
      // matching constructor the result is false.
      if (c.getSignature().contains("SharedObjectCache")) {
        return true;
      }
    }
    return false;
  }
}
