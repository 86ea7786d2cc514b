/*
 * Edits a deployment class with Javassist so it implements JrWebSphereCDIDeployment and treats
 * more archives as CDI enabled. process first adds isReallyCDIEnabled, a recursive walk over the
 * application's archives. Then, where the methods exist, it rewrites calls inside
 * hasBeans(Collection) and isCDIEnabled(Collection). The walk's source is assembled from fragments
 * chosen by probing WebSphereBeanDeploymentArchive, so it compiles against whichever method and
 * type names that class offers.
 */
package org.zeroturnaround.jrebel.weld2.wlp.cbp;

import java.util.Collection;

import org.jboss.weld.JrWebSphereCDIDeployment;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WebSphereCDIDeploymentImplCBP extends JavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("com.ibm.ws.cdi.impl.weld");
        cp.importPackage("com.ibm.ws.cdi.interfaces");
        cp.importPackage("org.jboss.weld.bootstrap");

        // Adds isReallyCDIEnabled, which walks the archives recursively looking for beans.
        implementIsReallyCDIEnabled(cp, ctClass);

        // Inside hasBeans(Collection), every archive counts as having beans.
        CtMethod hasBeans = JavassistUtil.getDeclaredMethod(ctClass, "hasBeans", new Class[] { Collection.class });
        // A null result means the method is absent, and this edit is skipped.
        if (hasBeans != null) {
            hasBeans.instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    if ("hasBeans".equals(m.getMethodName())) {
                        // Assigning $_ replaces the call entirely, so the original hasBeans call
                        // is never made.
                        m.replace("$_ = true;");
                    }
                }
            });
        }

        // Rescannable archives are always treated as CDI enabled.
        CtMethod isCDIEnabled = JavassistUtil.getDeclaredMethod(ctClass, "isCDIEnabled", new Class[] { Collection.class });
        if (isCDIEnabled != null) {
            isCDIEnabled.instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    if ("isCDIEnabled".equals(m.getMethodName())) {
                        // $1 is the call's first argument, cast to JrBeanDeploymentArchive. For
                        // archives that are not rescannable, $proceed($$) makes the original call
                        // with the same arguments.
                        m.replace("if (((JrBeanDeploymentArchive)$1).jrIsRescannable()) {" +
                        		"  $_ = true;" +
                        		"} else {" +
                        		"  $_ = $proceed($$);" +
                        		"}");
                    }
                }
            });
        }
    }

	private void implementIsReallyCDIEnabled(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
        // cp.get throws NotFoundException if this class is missing, which stops process before any
        // edit to ctClass.
        CtClass bda = cp.get("com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive");

        // Picks the accessor for child archives, using getWebSphereBeanDeploymentArchives when
        // declared and getLibertyBeanDeploymentArchives otherwise.
        String getBDAs = JavassistUtil.hasDeclaredMethod(bda, "getWebSphereBeanDeploymentArchives") ?
				"bda.getWebSphereBeanDeploymentArchives()" :
				"bda.getLibertyBeanDeploymentArchives()";
        // Compares against ArchiveType.RUNTIME_EXTENSION when that class exists, otherwise against
        // the nested Type enum.
        String isRuntimeExtension = cp.getOrNull("com.ibm.ws.cdi.interfaces.ArchiveType") != null ?
        		"(bda.getType() == ArchiveType.RUNTIME_EXTENSION)" :
        		"(bda.getType() == WebSphereBeanDeploymentArchive.Type.RUNTIME_EXTENSION)";
        // Without isExtension, the literal false drops that test from the condition.
        String isExtension = JavassistUtil.hasDeclaredMethod(bda, "isExtension") ? "bda.isExtension()" : "false";

        ctClass.addInterface(cp.get(JrWebSphereCDIDeployment.class.getName()));

        // visited holds archive ids, and Set.add returns false for an id already seen, which stops
        // repeats and cycles. Runtime extensions and their children are skipped. For A linking to
        // B and B back to A, neither with beans, A and B are added, the second visit to A fails
        // add, and the walk returns false.
        ctClass.addMethod(CtMethod.make("private static boolean isReallyCDIEnabled(Set visited, Collection bdas) {" +
        		"  for (Iterator it = bdas.iterator(); it.hasNext(); ) {" +
        		"    WebSphereBeanDeploymentArchive bda = (WebSphereBeanDeploymentArchive) it.next();" +
        		"    if (visited.add(bda.getId()) && !" + isRuntimeExtension + ") {" +
        		"      if (bda.hasBeans() || " + isExtension + " || isReallyCDIEnabled(visited, " + getBDAs + "))" +
        		"        return true;" +
        		"    }" +
        		"  }" +
        		"  return false;" +
				"}", ctClass));

        // Starts the walk with an empty visited set over getApplicationBDAs.
        ctClass.addMethod(CtMethod.make("public boolean isReallyCDIEnabled() {" +
        		"  return isReallyCDIEnabled(new HashSet(), getApplicationBDAs());" +
				"}", ctClass));
	}

}
