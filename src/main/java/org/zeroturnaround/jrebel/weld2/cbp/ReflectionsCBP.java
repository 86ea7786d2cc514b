/*
 * Wraps isTopLevelOrStaticNestedClass(Class) so that an IncompatibleClassChangeError thrown by the
 * original logic makes it return false.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ReflectionsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod orig = JavassistUtil.getDeclaredMethod(ctClass, "isTopLevelOrStaticNestedClass", new Class[]{Class.class});
    if (orig == null)  // method not present, nothing to patch
      return;
    // keep the original as a copy and wrap it, treating IncompatibleClassChangeError as "false"
    ctClass.addMethod(CtNewMethod.copy(orig, "__isTopLevelOrStaticNestedClass", ctClass, null));
    // The copy must be added before setBody, because setBody replaces the only other version of
    // the original body. $1 forwards the Class argument unchanged, and any other Throwable still
    // propagates.
    orig.setBody(
        "{  try {" +
        "    return __isTopLevelOrStaticNestedClass($1);" +
        "  }" +
        "  catch (IncompatibleClassChangeError e) {" +
        "    return false;" +
        "  }" +
        "}"
    );
  }

}
