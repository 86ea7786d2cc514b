/*
 * Lets a backed annotated type detect that its Java class was reloaded and rebuild itself. Every
 * constructor stores a timestamp from ClassReloadRegistry in an added field, and hasChanged
 * compares javaClass against that timestamp. getLatest returns this when nothing changed.
 * Otherwise it cleans the reflection and shared object caches and returns a fresh instance from
 * the static `of` factory. getOfCall chooses which `of` overload to call from the signatures the
 * class declares.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import java.lang.reflect.Type;

import org.jboss.weld.annotated.slim.JrSlimAnnotatedType;
import org.jboss.weld.resources.ReflectionCache;
import org.jboss.weld.resources.SharedObjectCache;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * CBP for org.jboss.weld.annotated.slim.backed.BackedAnnotatedType
 */
public class BackedAnnotatedTypeCBP extends CacheAwareJavassistClassBytecodeProcessor {

    /**
     * This is source text for a logger expression spliced into generated code; LoggerFactory
     * resolves through the imported org.zeroturnaround.javarebel package.
     */
    private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

    @Override
    public void process(final ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
        cp.importPackage("org.jboss.weld.resources");
        cp.importPackage("org.jboss.weld.annotated.slim");
        cp.importPackage("org.jboss.weld.annotated.slim.backed");

        // Add "_creationTimestamp"
        ctClass.addField(CtField.make("private long _creationTimestamp = 0L;", ctClass));

        // The timestamp is set after each constructor body completes, so it reflects the registry
        // at the moment the instance was built. Until then the field holds 0.
        CtConstructor[] ctConstructors = ctClass.getConstructors();
        for (int i = 0; i < ctConstructors.length; i++) {
            ctConstructors[i].insertAfter("{"
                + "  _creationTimestamp = ClassReloadRegistry.getInstance().addClass(this.javaClass);"
                + "}");
        }

        implementJrSlimAnnotatedType(cp, ctClass);
    }

    public void implementJrSlimAnnotatedType(final ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        ctClass.addInterface(cp.get(JrSlimAnnotatedType.class.getName()));
        ctClass.addMethod(CtNewMethod.make(
            "public boolean hasChanged() { "
            + " return ClassReloadRegistry.getInstance().hasChanged(this.javaClass, this._creationTimestamp);"
            + "}", ctClass));
        // Both caches are cleaned before `of` builds the replacement, so the rebuild does not
        // reuse entries from before the change. The return statement is the one chosen by
        // getOfCall.
        ctClass.addMethod(CtNewMethod.make(
            "public SlimAnnotatedType getLatest() {"
            + "  if (hasChanged()) {"
            + "    " + JR_LOG + ".trace(\"Reloading BackedAnnotatedType for {}\", this.javaClass);"
            + "     reflectionCache.cleanup();"
            + "    sharedObjectCache.cleanup();"
            + getOfCall(ctClass, cp)
            + "  } else {"
            + "    return this;"
            + "  }"
            + "}", ctClass));
    }

    private static String getOfCall(CtClass ctClass, ClassPool cp) {
        try {
            // Use the static "of" variant without a contextId parameter when it exists
            final CtClass[] parameterTypes = new CtClass[] { cp.get(Class.class.getName()), cp.get(Type.class.getName()), cp.get(SharedObjectCache.class.getName()), cp.get(ReflectionCache.class.getName()), cp.get(String.class.getName()) };
            // getDeclaredMethod throws NotFoundException when no `of` matches these five parameter
            // types, which selects the six-argument form instead.
            ctClass.getDeclaredMethod("of", parameterTypes);
            return "return (SlimAnnotatedType) of(this.javaClass, getBaseType(), sharedObjectCache, reflectionCache, identifier.getBdaId());";
        } catch (NotFoundException e) {
            // Fall back to the variant taking a contextId
            return "return (SlimAnnotatedType) of(this.javaClass, getBaseType(), sharedObjectCache, reflectionCache, identifier.getContextId(), identifier.getBdaId());";
        }
    }

}
