/*
 * Rewrites a Glassfish bean deployment archive class with Javassist so it can be rescanned at
 * runtime for new bean classes and changed beans.xml files. process adds tracking fields, flags
 * the archive as a bean archive when collectRarInfo or the patched collectJarInfo overload runs,
 * makes the class implement JrBeanDeploymentArchive, and patches populate and getBeansXml. The
 * patched populate stores the archive URI and the original beans.xml URLs, then runs an initial
 * scan through __rescan(true). The patched getBeansXml parses through the stored WeldBootstrap and
 * registers the URLs with the monitor, while jrRescan repeats the scan later without the classpath
 * manager.
 */
package org.zeroturnaround.jrebel.weld2.glassfish.cbp;

import org.jboss.weld.bootstrap.BdaClasspathManager;
import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.GlassfishJrDirScanner;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GlassfishBeanDeploymentArchiveCBP extends JavassistClassBytecodeProcessor {

	/**
	 * This is a Javassist source fragment, not a logger object: it is pasted into generated code,
	 * so LoggerFactory must resolve through the imported packages.
	 */
	private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {

		// add imports
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.weld.glassfish");
		cp.importPackage("org.jboss.weld");
		cp.importPackage("org.jboss.weld.bootstrap");
		// java.net and java.util let the injected source use URI, List and Iterator unqualified.
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		// add variables
		try {
			// The first added field doubles as a marker. If it already exists, addField throws
			// DuplicateMemberException and process returns, so no field or method is added a
			// second time.
			ctClass.addField(CtField.make("private URI _archiveUri;", ctClass));
		} catch (DuplicateMemberException dme) {
			// this plugin already applied, do nothing
			return;
		}
		ctClass.addField(CtField.make(
				"org.jboss.weld.bootstrap.WeldBootstrap _bootstrap;", ctClass));
		ctClass.addField(CtField
				.make("private List _originalBeansXmlURLs;", ctClass));
		ctClass.addField(CtField
				.make("private boolean _beanArchive = false;", ctClass));
		ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName()
				+ " _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
		ctClass.addField(CtField.make("private " + BdaClasspathManager.class.getName() + " classpathManager = new BdaClasspathManager();", ctClass));
		// This starts true and is overwritten only by the initial scan, from the scanner's own
		// answer.
		ctClass.addField(CtField.make("private boolean _isRescannable = true;", ctClass));

		String methodName = "collectRarInfo";
		// Every call of collectRarInfo marks the archive as a bean archive.
		ctClass.getDeclaredMethod(methodName).insertBefore(
				"this._beanArchive = true;");

		methodName = "collectJarInfo";
		CtClass readableArchiveClass = cp
				.get("org.glassfish.api.deployment.archive.ReadableArchive");
		CtClass booleanClass = cp.get(boolean.class.getName());

		// Only the (ReadableArchive, boolean, boolean) overload is patched. $2 is its first
		// boolean argument, which becomes _beanArchive.
		ctClass.getDeclaredMethod(methodName,
				new CtClass[] { readableArchiveClass, booleanClass,
						booleanClass }).insertBefore("this._beanArchive = $2;");

		// The added methods must exist before populate is patched, because the code inserted there
		// calls __rescan and must compile against it.
		implementJrBeanDeploymentArchive(cp, ctClass);
		patchPopulateMethod(ctClass);
		patchGetBeansXmlMethod(ctClass);

	}

	private void patchPopulateMethod(CtClass ctClass) throws NotFoundException,
			CannotCompileException {
		CtMethod method = ctClass.getDeclaredMethod("populate");
		// This runs before the original body. A WEB-INF/beans.xml in the archive marks it as a
		// bean archive.
		method.insertBefore("this._archiveUri = this.archive.getURI();"
				+ "if (this.archive.exists(\"WEB-INF/beans.xml\")) { "
				+ " this._beanArchive = true;" + "}");

		String saveOriginalBeansXmlUris = "this._originalBeansXmlURLs = this.beansXmlURLs;";

		// This runs after the original body, so beansXmlURLs is already filled. Its reference is
		// kept before __rescan replaces beansXmlURLs with a merged list, so each rescan merges
		// from the original list.
		method.insertAfter(saveOriginalBeansXmlUris + "this.__rescan(true);");
	}

	private void patchGetBeansXmlMethod(CtClass ctClass)
			throws NotFoundException, CannotCompileException {
		final String methodName = "getBeansXml";
		CtMethod method = ctClass.getDeclaredMethod(methodName);
		// The bootstrap is looked up in the context's transient application metadata only while
		// the field is still null.
		method.insertBefore("if (this._bootstrap == null) { WeldBootstrap bootstrap = (WeldBootstrap) this.context.getTransientAppMetaData("
				+ "     org.glassfish.weld.WeldDeployer.WELD_BOOTSTRAP, WeldBootstrap.class); this._bootstrap = bootstrap; }");
		method.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Each call named parse inside getBeansXml is rewritten. With a bootstrap it goes
				// to this._bootstrap.parse with the same arguments; without one it logs a warning
				// and calls the original target.
				if (m.getMethodName().equals("parse")) {
					m.replace("if (this._bootstrap == null) {" + JR_LOG
							+ ".warn(\"NB! this._bootstrap == null. This is very strange.\"); $_ = $proceed($$);}"
							+ " else $_ = this._bootstrap.parse($$);");
				}
			}
		});
		// The final beansXmlURLs are handed to the monitor after the method body has run.
		method.insertAfter("{" + JR_LOG
				+ ".trace(\"Creating monitored resources: {}@{}\", this.getClass().getName(), Integer.toHexString(hashCode()));"
				+ " this._beansXmlMonitor.createMonitoredResources(beansXmlURLs);"
				+ "}");
	}

	private void implementJrBeanDeploymentArchive(ClassPool cp,
			CtClass ctClass) throws NotFoundException, CannotCompileException {
		ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

		// implement rescanFinished
		ctClass.addMethod(CtNewMethod.make("public void rescanFinished() {"
				+ "    this.classpathManager.reset();" + "}", ctClass));

		// implement jrIsRescannable
		ctClass.addMethod(CtNewMethod
				.make("public boolean jrIsRescannable() {"
						+ "    return _isRescannable && this._archiveUri != null;"
						+ "}", ctClass));

		// This delegates to classpathManager, and rescanFinished resets that same manager.
		ctClass.addMethod(CtNewMethod.make("public boolean isRescanNeeded() {" +
				"  return this.classpathManager.isRescanNeeded();" +
				"}", ctClass));

		ctClass.addMethod(CtNewMethod.make("public "
				+ BeansXmlMonitor.class.getName()
				+ " jrGetBeansXmlMonitor() {"
				+ "  return this._beansXmlMonitor;" + "}", ctClass));

		// scanner refers to the local variable in __rescan, where this fragment is spliced in.
		String setBeansXmlUris = "this.beansXmlURLs = scanner.getMergedBansXmlUrls(this._originalBeansXmlURLs);";

		// Each scanned name is loaded through the archive's class loader. A class is added to both
		// beanClasses and moduleClasses only if beanClasses lacks it, so repeated rescans add no
		// duplicates. A load failure is logged and that class skipped.
		String setBeanClasses = "  for (Iterator iter = scanner.getClassNames().iterator(); iter.hasNext(); ) {"
				+ "    String className = (String) iter.next();"
				+ "    try {"
				+ "      Class clazz = getClassLoader().loadClass(className);"
				+ "      if (!this.beanClasses.contains(clazz)) {"
				+ JR_LOG
				+ ".info(\"Found new bean class: {}\", className);"
				+ "        this.beanClasses.add(clazz);"
				+ "        this.moduleClasses.add(clazz);" + "      }"
				+ "    } catch (Throwable t) {" + JR_LOG
				+ ".error(\"Could not load class \" + className + \" because of \" + "
				+ "          t.getClass().getName() + \": \" + t.getMessage());"
				+ "    }" + "  }";

		// Only the initial scan passes the classpath manager and records whether rescanning is
		// possible. Later scans pass null, and every scan returns early when no archive URI was
		// recorded.
		ctClass.addMethod(CtNewMethod.make("public void __rescan(boolean initialScan) {"
				+ "  if (this._archiveUri == null) {"
				+ JR_LOG + ".info(\"No archive URI available, cannot rescan for new bean classes\");"
				+ "    return;"
				+ "  }"
				+ GlassfishJrDirScanner.class.getName()
				+ " scanner = null;"
				+ "  if (initialScan) {"
				+ "    scanner = new GlassfishJrDirScanner(_archiveUri, this.classpathManager);"
				+ "    _isRescannable = scanner.isRescannable();"
				+ "  } else {"
				+ "    scanner = new GlassfishJrDirScanner(_archiveUri, null);"
				+ "  }" + "  scanner.scan(false);" + setBeansXmlUris
				+ setBeanClasses + "}", ctClass));

		// jrRescan always runs a non-initial scan, leaving _isRescannable unchanged.
		ctClass.addMethod(CtNewMethod
				.make("public void jrRescan() {"
						+ "  __rescan(false);" + "}", ctClass));
	}

}
