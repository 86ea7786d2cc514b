/*
 * Extends a CDI scanning utility so that classes in rebel source directories count when it
 * searches for CDI annotations. jrGetClassInfoFinder maps a class loader plus a URI collection to
 * a class info finder built over the rebel sources for those URIs. It caches that finder per
 * loader, under a key made from the sorted URIs, and appends the source directory URIs to the
 * caller's collection. getCDIAnnotatedClassNames and hasCDIEnablingAnnotations call it on entry
 * and keep the result in a local cif. Their inner calls to getCDIAnnotationInfo and
 * hasAnnotatedClasses are then rewritten to consult cif as well. instrument is public and static,
 * so the patch can be applied without a processor instance.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.weblogic.JrClassfinderClassInfos;
import org.zeroturnaround.jrebel.weld2.weblogic.WLUtils;

public class CDIUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    instrument(cp, ctClass);
  }

  public static void instrument(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel.weblogic");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io"); // File

    // Supplies the stopwatches that time each lookup and each merge below.
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"WebLogic\");", ctClass));

    // Keyed by class loader. Each value is a HashMap from a getKeyFromURIs string to the cached
    // JrClassfinderClassInfos.
    ctClass.addField(CtField.make("private static final Map jrClassfinders = new WeakIdentityHashMap();", ctClass));

    // Remembers the rebel source URIs found when a finder was built. A cache hit can then append
    // the same URIs without scanning for sources again.
    ctClass.addField(CtField.make("private static final Map jrClassfindersToRebelSources = new WeakHashMap();", ctClass));

    // Sorts a copy, so the key ignores order and the caller's collection is left alone. For
    // example, URIs b then a and URIs a then b both give "[a, b]". The elements must be mutually
    // comparable, or the sort throws.
    ctClass.addMethod(CtNewMethod.make("private static String getKeyFromURIs(Collection uris) {" +
        "  ArrayList list = new ArrayList(uris);" +
        "  Collections.sort(list);" +
        "  return list.toString();" +
        "}", ctClass));

    // Returns null when the loader has no map yet, or when this URI set was never stored.
    ctClass.addMethod(CtNewMethod.make("private static JrClassfinderClassInfos getClassInfoFinder(ClassLoader cl, Collection uris) {" +
        "  Map urisToCi = (Map)jrClassfinders.get(cl);" +
        "  if (urisToCi != null) {" +
        "    return (JrClassfinderClassInfos)urisToCi.get(getKeyFromURIs(uris));" +
        "  }" +
        "  return null;" +
        "}", ctClass));

    // Creates the per-loader map on first use. Storing the same URI set again replaces the earlier
    // finder.
    ctClass.addMethod(CtNewMethod.make("private static void setClassInfoFinder(ClassLoader cl, Collection uris, JrClassfinderClassInfos classfinderClassInfos) {" +
        "  Map urisToCi = (Map)jrClassfinders.get(cl);" +
        "" +
        "  if (urisToCi == null) {" +
        "    urisToCi = new HashMap();" +
        "" +
        "    jrClassfinders.put(cl, urisToCi);" +
        "  }" +
        "" +
        "  urisToCi.put(getKeyFromURIs(uris), classfinderClassInfos);" +
        "}", ctClass));

    // returns null for null or empty URIs. Appends the rebel source URIs to the given collection,
    // so it must be mutable. On a miss the new finder is cached and returned; a later call with the
    // same loader and URIs returns it and reinitializes its class infos when allowed. A factory
    // result that is not a JrClassfinderClassInfos is never cached or returned, so each call builds
    // a new one, but its URIs are still appended
    ctClass.addMethod(CtNewMethod.make("private static ClassInfoFinder jrGetClassInfoFinder(ClassLoader cl, Collection uris) {" +
        "  if (uris == null || uris.size() == 0) {" +
        "    return null;" +
        "  }" +
        "" +
        "  StopWatch sw = jrLogger.createStopWatch(\"CDIUtils#jrGetClassInfoFinder\");" +
        "" +
        "  try {" +
        "    JrClassfinderClassInfos cif = getClassInfoFinder(cl, uris);" +
        "    if (cif == null) {" +
        "      File[] sources = " + WLUtils.class.getName() + ".getRebelSources(uris);" +
        "      if (sources != null && sources.length > 0) {" +
        "        StopWatch sw2 = jrLogger.createStopWatch(\"CDIUtils#jrGetClassInfoFinder#createParams\");" +
        "        try {" +
        "          Collection extra = new ArrayList();" +
        "          MultiClassFinder mcf = new MultiClassFinder();" +
        "          for (int i=0; i < sources.length; i++) {" +
        "            extra.add(sources[i].toURI());" +
        "            mcf.addFinder(new DirectoryClassFinder(sources[i]));" +
        "          }" +
        "          Object ncif = ClassInfoFinderFactory.FACTORY.newInstance(ClassInfoFinderFactory.FACTORY.createParams(mcf));" +
        "" +
        "          if (ncif instanceof JrClassfinderClassInfos) {" +
        "            setClassInfoFinder(cl, uris, (JrClassfinderClassInfos)ncif);" +
        "            jrClassfindersToRebelSources.put(ncif, extra);" +
        "            cif = (JrClassfinderClassInfos)ncif;" +
        "          }" +
        "" +
        "          uris.addAll(extra);" +
        "        } finally {" +
        "          sw2.stop();" +
        "        }" +
        "      }" +
        "    } else {" +
        "      Collection extra = (Collection)jrClassfindersToRebelSources.get(cif);" +
        "" +
        "      uris.addAll(extra);" +
        "" +
        "      if (cif.canReinitializeClassInfos()) {" +
        "        cif.jrReinitializeClassInfos();" +
        "      }" +
        "    }" +
        "" +
        "    return cif;" +
        "  } finally {" +
        "    sw.stop();" +
        "  }" +
        "}", ctClass));

    // The lookup uses the exact parameter types. If the target class declares a different
    // signature, NotFoundException aborts the whole processing.
    CtMethod methodGetCDIAnnotatedClassNames = ctClass.getDeclaredMethod("getCDIAnnotatedClassNames",
        new CtClass[] {
            cp.get("java.util.Collection"),
            cp.get("weblogic.application.utils.annotation.ClassInfoFinder"),
            cp.get("java.lang.ClassLoader"),
        });

    // A method-scope local, so the entry code and every rewritten call site below share the same
    // cif.
    methodGetCDIAnnotatedClassNames.addLocalVariable("cif", cp.get("weblogic.application.utils.annotation.ClassInfoFinder"));

    // without URIs, a JRebel-aware class info finder passed in is soft-reinitialized instead
    methodGetCDIAnnotatedClassNames.insertBefore("cif = jrGetClassInfoFinder($3, $1);" +
        "if ($1 == null && ($2 instanceof " + JrClassfinderClassInfos.class.getName() + ")) {" +
        "  ((" + JrClassfinderClassInfos.class.getName() + ")$2).jrSoftReinitializeClassInfos();" +
        "}");

    // Each getCDIAnnotationInfo call keeps its original result. When cif exists, a second call
    // with cif in place of the second argument is merged in with putAll, so entries from rebel
    // sources replace original entries with the same key. Inside this replacement, $1 and $3 are
    // the call's own arguments.
    methodGetCDIAnnotatedClassNames.instrument(new JavassistUtil.MethodCallReplaceEditor("getCDIAnnotationInfo",
        "{" +
            "  $_ = $proceed($$);" +
            "  if (cif != null) {" +
            "    StopWatch sw = jrLogger.createStopWatch(\"CDIUtils#getCDIAnnotationInfo\");" +
            "    try {" +
            "      $_.putAll(getCDIAnnotationInfo($1, cif, $3));" +
            "    } finally {" +
            "      sw.stop();" +
            "    }" +
            "  }" +
            "}"
    ));

    CtMethod methodHasCDIEnablingAnnotations = ctClass.getDeclaredMethod("hasCDIEnablingAnnotations",
        new CtClass[] {
            cp.get("java.util.Collection"),
            cp.get("weblogic.application.utils.annotation.ClassInfoFinder"),
            cp.get("java.lang.ClassLoader"),
        });

    // Same shared local as in getCDIAnnotatedClassNames. Here it is set without the
    // soft-reinitialize step.
    methodHasCDIEnablingAnnotations.addLocalVariable("cif", cp.get("weblogic.application.utils.annotation.ClassInfoFinder"));

    methodHasCDIEnablingAnnotations.insertBefore("cif = jrGetClassInfoFinder($3, $1);");

    // cif is consulted only when the original check answered false. Rebel sources can therefore
    // turn false into true, but never true into false. $$ forwards the call's original arguments.
    methodHasCDIEnablingAnnotations.instrument(new JavassistUtil.MethodCallReplaceEditor("hasAnnotatedClasses",
        "{" +
            "  $_ = $proceed($$);" +
            "  if (!$_ && cif != null) {" +
            "    StopWatch sw = jrLogger.createStopWatch(\"CDIUtils#hasAnnotatedClasses\");" +
            "    try {" +
            "      $_ = cif.hasAnnotatedClasses($$);" +
            "    } finally {" +
            "      sw.stop();" +
            "    }" +
            "  }" +
            "}"
    ));

  }

}
