/*
 * Edits an archive class with Javassist so it acts as a JrWlpRescanner and draws class names,
 * JAX-RS classes and beans.xml from container URLs. getJaxrsClasses opens the container's
 * WebAnnotations info store and gathers classes with the JAX-RS annotations, plus Application
 * implementors and subclasses and one further level of implementors. It returns an empty set when
 * the container cannot adapt or the lookup fails. jrRescan clears the cached classNames so
 * getClassNames computes them again. scanForAllClassNames is changed to turn each added name into
 * dotted form and append classes from the container URLs. getBeansXml proxies a beans.xml found by
 * WlpUtil and otherwise falls back to the superclass.
 */
package org.zeroturnaround.jrebel.weld2.wlp.cbp;

import org.jboss.weld.JrWlpRescanner;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WlpArchiveImplCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    	cp.importPackage("java.net");
    	cp.importPackage("java.lang.reflect");
    	cp.importPackage("java.util");
        cp.importPackage("com.ibm.ws.container.service.annotations");
        cp.importPackage("com.ibm.wsspi.adaptable.module");
        cp.importPackage("com.ibm.wsspi.anno.targets");
        cp.importPackage("org.jboss.weld");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.was");

        // The rescanner methods reached through this interface, jrRescan and checkChangeablePaths,
        // are both added below.
        ctClass.addInterface(cp.get(JrWlpRescanner.class.getName()));

        // Collect JAX-RS classes from the annotation targets, including implementors
        // and subclasses of javax.ws.rs.core.Application.
        ctClass.addMethod(CtMethod.make("public Set getJaxrsClasses() {" +
        		"  try {" +
        		"    WebAnnotations webAnnotations = (WebAnnotations) getContainer().adapt(WebAnnotations.class);" +
        		"    webAnnotations.openInfoStore();" +
        		"    JrAnnotationTargets targets = (JrAnnotationTargets) webAnnotations.getAnnotationTargets();" +
        		"    Set allComponentsClassNames = new HashSet();" +
        		"    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.ext.Provider\", 1));" +
        		"    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.Path\", 1));" +
        		"    allComponentsClassNames.addAll(targets.getAllInheritedAnnotatedClasses(\"javax.ws.rs.ApplicationPath\", 1));" +
        		"    allComponentsClassNames.addAll(targets.getAllImplementorsOf(\"javax.ws.rs.core.Application\"));" +
        		"    allComponentsClassNames.addAll(targets.getSubclassNames(\"javax.ws.rs.core.Application\"));" +
        		// One extra level: add implementors of every class found so far
        		"    for (Iterator iterator = new HashSet(allComponentsClassNames).iterator(); iterator.hasNext(); ) {" +
        		"      allComponentsClassNames.addAll(targets.getAllImplementorsOf((String) iterator.next()));" +
        		"    }" +
        		"    webAnnotations.closeInfoStore();" +
        		"    return allComponentsClassNames;" +
        		"  } catch (UnableToAdaptException ignoredIfNotWebModule) {" +
        		"  } catch (Exception e) {" +
        		"    LoggerFactory.getLogger(\"Weld2\").warnEcho(\"Failed to lookup JAX-RS classes\", e);" +
        		"  }" +
        		"  return Collections.EMPTY_SET;" +
                "}", ctClass));

        // Clear the cached class names so they are scanned again.
        ctClass.addMethod(CtNewMethod.make("public Set jrRescan() {" +
        		"  this.classNames = null;" +
        		"  return getClassNames();" +
				"}", ctClass));
        // Has an empty body, so a checkChangeablePaths call on this class does nothing.
        ctClass.addMethod(CtNewMethod.make("public void checkChangeablePaths() {}", ctClass));

        // Turns com/example/Foo or com\example\Foo into com.example.Foo. The Java literal holds
        // four backslashes so the compiled source gets an escaped char for a single backslash.
        // null passes through, and a non-String argument throws ClassCastException.
        ctClass.addMethod(CtMethod.make("private static String toClassName(Object arg) {" +
                "  if (arg == null)" +
        		"    return null;" +
                "  return ((String) arg).replace('\\\\', '.').replace('/', '.');" +
        		"}", ctClass));

        // Throws NotFoundException when no overload takes (Container, String), which stops process
        // before the remaining edits.
        CtMethod scanForAllClassNames = ctClass.getDeclaredMethod("scanForAllClassNames", cp.get(new String[] {
        		"com.ibm.wsspi.adaptable.module.Container", String.class.getName() }));
        // Every call named add in the method is rewritten, whatever its receiver, so each argument
        // goes through toClassName before the original call.
        scanForAllClassNames.instrument(new ExprEditor() {
        	public void edit(MethodCall m) throws CannotCompileException {
        		// store names with path separators turned into dots
        		if ("add".equals(m.getMethodName()))
        			m.replace("$_ = $proceed(toClassName($1));");
        	}
        });
    	// Append classes found in the container URLs
        scanForAllClassNames.insertAfter("if (container != null)" +
                "  $_.addAll(WlpUtil.scanClasses(container.getURLs()));");

        // Serve beans.xml found in the container URLs, otherwise fall back to the default.
    	ctClass.addMethod(CtNewMethod.make("public com.ibm.ws.cdi.interfaces.Resource getBeansXml() {" +
    			"  URL u = WlpUtil.findBeansXml(" +
    	        "    getContainer().getURLs(), " +
    	        "    getType() == com.ibm.ws.cdi.interfaces.ArchiveType.WEB_MODULE);" +
    	        "  if (u != null) {" +
    	        "    return (com.ibm.ws.cdi.interfaces.Resource) java.lang.reflect.Proxy.newProxyInstance(" +
    	        "      com.ibm.ws.cdi.interfaces.Resource.class.getClassLoader(), " +
    	        "      new Class[] {com.ibm.ws.cdi.interfaces.Resource.class}, " +
    	        "      WlpUtil.getURLInvocationHandler(u));" +
    	        "  }" +
    	        "  return super.getBeansXml();" +
				"}", ctClass));

    }

}
