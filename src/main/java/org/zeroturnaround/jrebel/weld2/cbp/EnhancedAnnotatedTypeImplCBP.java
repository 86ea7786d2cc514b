/*
 * Rewrites a Weld enhanced annotated type class with Javassist so that each instance records a
 * timestamp when it is built and can return a rebuilt copy after its Java class is reloaded.
 * process imports the packages that the source snippets use, adds two fields, and hooks the
 * four-argument constructor to fill them. It then calls implementJrEnhancedAnnotatedType to add
 * the interface and its two methods. getLatest relies on hasChanged, which compares the stored
 * timestamp against ClassReloadRegistry, so both methods depend on the constructor hook having
 * run.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Modifies EnhancedAnnotatedTypeImpl to implement JrEnhancedAnnotatedType, so that a fresh instance
 * is built from the latest JrSlimAnnotatedType after the class changes.
 */
public class EnhancedAnnotatedTypeImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

  /**
   * JVM descriptor of the hooked constructor: it takes a SlimAnnotatedType, two Maps and a
   * ClassTransformer, and returns void. getConstructor throws NotFoundException if the class
   * declares no constructor with exactly this descriptor.
   */
  private static final String CONSTRUCTOR_SIGNATURE = "(Lorg/jboss/weld/annotated/slim/SlimAnnotatedType;Ljava/util/Map;Ljava/util/Map;Lorg/jboss/weld/resources/ClassTransformer;)V";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the snippets compiled below use simple names such as ClassReloadRegistry,
    // ClassTransformer and JrSlimAnnotatedType.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");

    cp.importPackage("org.jboss.weld.resources");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
    cp.importPackage("org.jboss.weld.annotated.enhanced.jlr");
    cp.importPackage("org.jboss.weld.annotated.slim");

    // The defaults are zero and null until the constructor hook fills them, and instances built
    // through any other constructor keep those defaults.
    ctClass.addField(CtField.make("private long _creationTimestamp = 0l;", ctClass));
    ctClass.addField(CtField.make("private ClassTransformer _classTransformer = null;", ctClass));
    CtConstructor constructor = ctClass.getConstructor(CONSTRUCTOR_SIGNATURE);
    // insertAfter runs after the original body, so this.slim is already set. $4 is the
    // ClassTransformer argument, saved so getLatest can rebuild through of(). The value returned
    // by addClass becomes the timestamp that hasChanged checks.
    constructor.insertAfter("{" +
        "  _classTransformer = $4;" +
        "  _creationTimestamp = ClassReloadRegistry.getInstance().addClass(this.slim.getJavaClass());" +
        "}");

    implementJrEnhancedAnnotatedType(cp, ctClass);
  }

  /**
   * Adds the JrEnhancedAnnotatedType interface plus hasChanged and getLatest.
   */
  public void implementJrEnhancedAnnotatedType(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrEnhancedAnnotatedType.class.getName()));

    // slim is reassigned in getLatest(), so it must not be final
    JavassistUtil.removeFinalModifer(ctClass, "slim");

    // Asks the registry whether the Java class behind slim changed since the timestamp taken at
    // construction.
    ctClass.addMethod(CtNewMethod.make("public boolean hasChanged() {" +
        "  return ClassReloadRegistry.getInstance().hasChanged(this.slim.getJavaClass(), this._creationTimestamp);" +
        "}", ctClass));


    // getLatest returns this when nothing changed. Otherwise it first replaces slim with its
    // latest version, if slim is a JrSlimAnnotatedType, and then builds a new instance with the
    // static of() from that slim and the saved transformer.
    ctClass.addMethod(CtNewMethod.make("public EnhancedAnnotatedType getLatest() {" +
        "  if (hasChanged()) {" +
        "    if (this.slim instanceof JrSlimAnnotatedType) {" +
        "      this.slim = ((JrSlimAnnotatedType)this.slim).getLatest();" +
        "    }" +
        "    LoggerFactory.getLogger(\"Weld2\").trace(\"Reloading EnhancedAnnotatedTypeImpl for {}\", this.slim.getJavaClass()); " +
        "    return (EnhancedAnnotatedType) of(this.slim, _classTransformer);" +
        "  } else {" +
        "    return this;" +
        "  }" +
        "}", ctClass));
  }
}
