/*
 * Rewrites the BDAFactory class with Javassist so that each bean deployment archive it creates can
 * be rescanned later. process makes the class implement JrWlpRescanner and then picks one of two
 * patch paths, depending on whether LibertyScanningUtils is in the class pool. It finally wraps
 * createBDA in WlpUtil enterScan and exitScan calls. Both paths add a field, a private constructor
 * and jrRescan, then make createBDA hand a new rescanning BDAFactory to the archive it returned.
 * findCreateBDAMethod is shared by all patches, so they all edit the same overload.
 */
package org.zeroturnaround.jrebel.weld2.wlp.cbp;

import org.jboss.weld.JrWlpBeanDeploymentArchive;
import org.jboss.weld.JrWlpRescanner;
import org.jboss.weld.WlpUtil;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BDAFactoryCBP extends JavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    	// These imports let the source strings compiled below use short names such as Set,
    	// HashSet, ArchiveType and BDAFactory.
    	cp.importPackage("java.util");
        cp.importPackage("com.ibm.ws.cdi.impl.weld");
        cp.importPackage("org.jboss.weld.bootstrap");
        cp.importPackage("com.ibm.ws.cdi.interfaces");

        ctClass.addInterface(cp.get(JrWlpRescanner.class.getName()));

        // Support WLP b8558 or newer:
        if (cp.getOrNull("com.ibm.ws.cdi.impl.utils.LibertyScanningUtils") == null) {
        	patchWlp8558orNewer(ctClass);
        } else {
        	// On this path the rescanner keeps the root ContainerInfo and scans it again through
        	// LibertyScanningUtils instead of holding the archive.
        	patchOlderWlp(ctClass);
        }

        // Runs after the branch patches have already added their own code to createBDA.
        setClasspathManager(ctClass);
    }

    private void patchWlp8558orNewer(CtClass ctClass) throws CannotCompileException, NotFoundException {
    	// Holds the archive, typed as the rescanner interface; instances built by the class's own
    	// constructors leave it null and are not used for rescanning.
    	ctClass.addField(CtField.make("private " + JrWlpRescanner.class.getName() +  " __archive = null;", ctClass));
    	// The cast throws ClassCastException for an archive that is not a JrWlpRescanner, which
    	// the instanceof check inserted into createBDA rules out. checkChangeablePaths runs once,
    	// when the rescanner is built.
    	ctClass.addConstructor(CtNewConstructor.make("private BDAFactory(Object archive) {" +
    			"  this.__archive = (" + JrWlpRescanner.class.getName() +  ") archive;" +
    	        "  this.__archive.checkChangeablePaths();" +
				"}", ctClass));
    	// Delegates to the archive and copies its result into a new HashSet on every call.
    	ctClass.addMethod(CtNewMethod.make("public Set jrRescan() {" +
    	        "  return new HashSet(__archive.jrRescan());" +
				"}", ctClass));

		// $_ is the archive that createBDA returns, and archive names one of its parameters.
		// Runtime extensions get no rescanner. Reloading is enabled only when WlpUtil reports
		// changeable paths.
		findCreateBDAMethod(ctClass).insertAfter("if (archive.getType() != ArchiveType.RUNTIME_EXTENSION && archive instanceof " + JrWlpRescanner.class.getName() +  ") {" +
		        "  BDAFactory rescanner = new BDAFactory(archive);" +
		        "  ((" + JrWlpBeanDeploymentArchive.class.getName() +  ") $_).setRescanner(rescanner);" +
		        "  if (" + WlpUtil.class.getName() +  ".hasChangeablePaths()) {" +
		        "    ((" + JrWlpBeanDeploymentArchive.class.getName() +  ") $_).enableReloading();" +
		        "  }" +
		        "}");
    }

    private void patchOlderWlp(CtClass ctClass) throws CannotCompileException, NotFoundException {
    	ctClass.addField(CtField.make("private com.ibm.ws.container.service.app.deploy.ContainerInfo __containerInfo;", ctClass));
    	ctClass.addConstructor(CtNewConstructor.make("private BDAFactory(com.ibm.ws.container.service.app.deploy.ContainerInfo containerInfo) {" +
    			"  this.__containerInfo = containerInfo;" +
				"}", ctClass));
    	// The archive type is derived from the stored ContainerInfo, and the root container is
    	// scanned in full each time this is called.
    	ctClass.addMethod(CtNewMethod.make("public Set jrRescan() {" +
    	        "  com.ibm.wsspi.adaptable.module.Container rootContainer = __containerInfo.getContainer();" +
    	        "  com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive$Type type = WebSphereBeanDeploymentArchive.Type.fromContainerInfo(__containerInfo);" +
    	        "  return new HashSet(com.ibm.ws.cdi.impl.utils.LibertyScanningUtils.scanForAllClassNames(type, rootContainer));" +
				"}", ctClass));
		// Reads the createBDA parameters rootContainerInfo and isRuntimeExtension by name, so the
		// target overload must declare them.
		findCreateBDAMethod(ctClass).insertAfter("com.ibm.wsspi.adaptable.module.Container rootContainer = rootContainerInfo.getContainer();" +
				"if (!isRuntimeExtension) {" +
		        "  BDAFactory rescanner = new BDAFactory(rootContainerInfo);" +
		        "  ((" + JrWlpBeanDeploymentArchive.class.getName() +  ") $_).setRescanner(rescanner);" +
		        "  if (" + WlpUtil.class.getName() +  ".hasChangeablePaths()) {" +
		        "    ((" + JrWlpBeanDeploymentArchive.class.getName() +  ") $_).enableReloading();" +
		        "  }" +
		        "}");
    }

	private void setClasspathManager(CtClass ctClass) throws NotFoundException, CannotCompileException {
		CtMethod createBDA = findCreateBDAMethod(ctClass);
		// Creates a new BdaClasspathManager for each createBDA call and registers it before the
		// original body runs.
		createBDA.insertBefore("BdaClasspathManager bdaClasspathManager = new BdaClasspathManager();"+
				""+ WlpUtil.class.getName() + ".enterScan(bdaClasspathManager);");
		// Leave scan mode after createBDA, also when it throws
		createBDA.insertAfter(WlpUtil.class.getName() + ".exitScan();", true);
	}

	/**
	 * Returns the createBDA overload with the most parameters. Because the comparison is strict,
	 * ties keep the first one seen: for counts 3, 5, 5 the first with 5 wins. Throws
	 * NotFoundException when the class declares no createBDA.
	 */
	private CtMethod findCreateBDAMethod(CtClass ctClass) throws NotFoundException {
		CtMethod best = null;
		int bestCount = -1;
		for (CtMethod candidate : ctClass.getDeclaredMethods()) {
			// Choose method with largest number of arguments
			int candidateCount = candidate.getParameterTypes().length;
			if ("createBDA".equals(candidate.getName()) && candidateCount > bestCount) {
				best = candidate;
				bestCount = candidateCount;
			}
		}
		if (best == null) {
			throw new NotFoundException("method createBDA in " + ctClass.getName());
		}
		return best;
	}

}
