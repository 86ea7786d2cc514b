/*
 * Rewrites Weld's class transformer so that annotated types whose classes have changed are swapped
 * for fresh ones instead of being served from its caches. A logger field is added first because
 * the code injected into updateLookupTable and getBackedAnnotatedType calls it. The type of the
 * enhancedAnnotatedTypes field is probed once, so the generated eviction code fits either a Map or
 * a cache API. cleanupAfterBoot is rewritten so that post-boot cleanup drops only the entries of
 * non-reloadable classes.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.lang.reflect.Type;
import java.util.Map;

import org.jboss.weld.annotated.enhanced.JrEnhancedAnnotatedType;
import org.jboss.weld.annotated.slim.JrSlimAnnotatedType;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClassTransformerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.weld.annotated.slim");
    cp.importPackage("org.jboss.weld.annotated.enhanced");
 
    JavassistUtil.importUsedPackage(cp, ctClass);

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weld2\");", ctClass));

    // Runs after updateLookupTable returns normally. When the stored value ($_) is not the
    // argument ($1) and reports a change, the argument is replaced by its latest version, put back
    // into slimAnnotatedTypesById under its identifier, and returned instead of the stale entry.
    ctClass.getDeclaredMethod("updateLookupTable").insertAfter(
      "if($_ != $1 && $_ instanceof JrSlimAnnotatedType && ((JrSlimAnnotatedType)$_).hasChanged()){ " +
      " $1 = ((JrSlimAnnotatedType)$1).getLatest(); " +
      " jrLogger.info(\"Replaced changed {} with {}\", MiscUtil.identityToString($_), MiscUtil.identityToString($1)); " +
      " slimAnnotatedTypesById.put($1.getIdentifier(), $1); " +
      " $_ = $1;" +
      "}"
    );

    // isMap makes the generated code use containsKey and remove instead of invalidate, and
    // isComputingCache adds a getValueIfPresent test. When neither holds, invalidate is emitted
    // with no presence test.
    boolean isMap = ctClass.getDeclaredField("enhancedAnnotatedTypes").getType().subtypeOf(cp.get(Map.class.getName()));
    boolean isComputingCache = ctClass.getDeclaredField("enhancedAnnotatedTypes").getSignature().contains("ComputingCache");

    // After a lookup, a changed result whose key is still cached is evicted, and the method is
    // called again with the same arguments ($$), so the caller gets a value built for the current
    // class.
    ctClass.getDeclaredMethod("getEnhancedAnnotatedType", cp.get(new String[]{"org.jboss.weld.annotated.slim.SlimAnnotatedType"})).insertAfter(
      "if ($_ instanceof " + JrEnhancedAnnotatedType.class.getName() + " && ((" + JrEnhancedAnnotatedType.class.getName() + ")$_).hasChanged() " +
      "   " + (isMap ? "&& enhancedAnnotatedTypes.containsKey($1)" : "") + " " +
      "   " + (isComputingCache ? "&& enhancedAnnotatedTypes.getValueIfPresent($1) != null" : "") + " " +
      "   ) { " +
      " enhancedAnnotatedTypes." + (isMap ? "remove" : "invalidate") + "($1); " +
      " $_ = getEnhancedAnnotatedType($$);" +
      "}"
    );

    // This four-argument overload is optional: when no such method is found, m is null and nothing
    // here is instrumented.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "getBackedAnnotatedType", new Class[]{Class.class, Type.class, String.class, String.class});
    if (m != null) {
      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getCastValue".equals(m.getMethodName())) {
            // Wraps each getCastValue call. A changed result invalidates the call's first argument
            // ($1) in backedAnnotatedTypes and the lookup is repeated. A null result is logged and
            // retried once.
            m.replace(
              "$_ = $proceed($$);" +
              "if ($_ instanceof " + JrSlimAnnotatedType.class.getName() + " && ((" + JrSlimAnnotatedType.class.getName() + ")$_).hasChanged()) { " +
              " backedAnnotatedTypes.invalidate($1); " +
              " $_ = $proceed($$); " +
              "}" +
              "if ($_ == null) { " +
              " jrLogger.info(\"Got null from cache, retry for {}\", $1); " +
              " $_ = $proceed($$); " +
              "}"
            );
          }
        }
      });
    }

    ctClass.getDeclaredMethod("cleanupAfterBoot").instrument(new ExprEditor() {

      // Set on a read of enhancedAnnotatedTypes and consumed by the next invalidateAll or clear
      // call, so only the call made on that field is rewritten. This relies on the editor visiting
      // a field read before the call made on it.
      boolean skipInvalidate = false;

      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && "enhancedAnnotatedTypes".equals(f.getFieldName())) {
          skipInvalidate = true;
        }
      }

      public void edit(MethodCall m) throws CannotCompileException {
        if (skipInvalidate && "invalidateAll".equals(m.getMethodName())) {
          skipInvalidate = false;
          // Invalidates only keys whose Java class is not reloadable, so types of reloadable
          // classes stay cached after boot.
          m.replace(
            "for (Iterator it = $0.asMap().keySet().iterator();it.hasNext();) { " +
            " AnnotatedType type = (AnnotatedType)it.next();" +
            " if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {" +
            "   $0.invalidate(type); " +
            " }" +
            "}"
          );
        } else if (skipInvalidate && "clear".equals(m.getMethodName())) {
          skipInvalidate = false;
          if (isMap) {
            m.replace(
              "for (Iterator it = $0.keySet().iterator();it.hasNext();) { " +
              " AnnotatedType type = (AnnotatedType)it.next();" +
              " if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {" +
              "   it.remove(); " +
              " }" +
              "}"
            );
          } else {
            // Here the cache is walked by its present values, which are cast to enhanced types, so
            // each non-reloadable entry is invalidated through its slim() key.
            m.replace(
              "for (Iterator it = $0.getAllPresentValues().iterator();it.hasNext();) { " +
              " EnhancedAnnotatedType type = (EnhancedAnnotatedType)it.next();" +
              " if (!ReloaderFactory.getInstance().isReloadableClass(type.getJavaClass())) {" +
              "   $0.invalidate(type.slim()); " +
              " }" +
              "}"
            );
          }
        }
      }
    });
  }
}
