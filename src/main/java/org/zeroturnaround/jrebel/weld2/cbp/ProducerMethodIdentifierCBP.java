/*
 * Makes each instance of the producer method identifier class listen for class reloads and keep
 * its method index and hash code current. The patched constructor records the reflected Method,
 * then registers weak listeners for class reloads and for the declaring class loader's
 * destruction. onClassEvent recomputes memberIndex from the stored Method and refreshes hashCode
 * when the index moves. onDestroy unregisters the reload listener. The cache key is built from the
 * EnhancedAnnotatedMethod superclass chain, so the bytecode is regenerated when that hierarchy
 * differs.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ProducerMethodIdentifierCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("org.jboss.weld.util.reflection");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Transient, so the reflected Method is not serialized; it is set only in the patched
    // constructor and read by onClassEvent.
    ctClass.addField(CtField.make("private transient Method member = null;", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    ctClass.addField(CtField.make("private transient ClassEventListener weakCel;", ctClass));

    // Both fields must lose their final modifier because onClassEvent assigns them after
    // construction.
    JavassistUtil.removeFinalModifer(ctClass, "memberIndex");
    JavassistUtil.removeFinalModifer(ctClass, "hashCode");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(ClassLoaderDestructionListener.class.getName()));

    CtConstructor c = ctClass.getDeclaredConstructor(
        cp.get(new String[]{"org.jboss.weld.annotated.enhanced.EnhancedAnnotatedMethod", "org.jboss.weld.bean.AbstractClassBean"})
    );
    // Runs after the constructor body, so $1 (the EnhancedAnnotatedMethod) is already stored by
    // the original code. The same weak listener is kept in weakCel so that onDestroy can remove
    // exactly the instance it registered.
    c.insertAfter(
        "member = (Method)$1.getJavaMember();"
        + "weakCel = WeakUtil.weakCEL(this);"
        + "IntegrationFactory.getInstance().addClassLoaderDestructionListener(member.getDeclaringClass().getClassLoader(), WeakUtil.weakCDL(this));"
        + "ReloaderFactory.getInstance().addClassReloadListener(member.getDeclaringClass(), weakCel);"
    );

    // Raises the priority above the default by 10000, so these listeners are ordered separately
    // from listeners that use the default priority.
    ctClass.addMethod(
        CtNewMethod.make(
            "public int priority() {"
            + "  return ClassEventListener.PRIORITY_DEFAULT + 10000;"
            + "}",
            ctClass
        )
    );

    // The hash code is derived from asString(), which depends on the index, so it is refreshed
    // only when the index changes. For example, if a reload moves the method from index 3 to 5,
    // the hash code is recomputed; if the index stays at 3, nothing is written.
    ctClass.addMethod(
        CtNewMethod.make(
            "public void onClassEvent(int eventType, Class clazz) {"
            + "  int old = memberIndex;"
            + "  memberIndex = DeclaredMemberIndexer.getIndexForMethod(member);"
            + "  if (old != memberIndex) {"
            + "    jrLogger.trace(\"Method index for {} changed from  \" + old + \" to \" + memberIndex, MiscUtil.identityToString(clazz));"
            + "    hashCode = asString().hashCode();"
            + "  }"
            + "}",
            ctClass
        )
    );

    // Sets weakCel to null after removal, so a second destruction callback does nothing.
    ctClass.addMethod(
        CtNewMethod.make(
            "public void onDestroy(ClassLoader cl) {"
            + "  if (weakCel != null) {"
            + "    ReloaderFactory.getInstance().removeClassReloadListener(weakCel);"
            + "    weakCel = null;"
            + "  }"
            + "}",
            ctClass
        )
    );
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // For a chain A extends B extends java.lang.Object, the key becomes
    // "deps--A-B-java.lang.Object". If the class is absent, the key stays "deps-". Any exception
    // stops the walk and keeps the names gathered so far.
    StringBuilder key = new StringBuilder("deps-");
    try {
      CtClass enhancedAnnotatedMethod = cp.getOrNull("org.jboss.weld.annotated.enhanced.EnhancedAnnotatedMethod");
      while (enhancedAnnotatedMethod != null) {
        key.append("-").append(enhancedAnnotatedMethod.getName());
        enhancedAnnotatedMethod = enhancedAnnotatedMethod.getSuperclass();
      }
    } catch (Exception e) {
      // ignore
    }
    return CachingPolicy.withKey(key.toString());
  }

}
