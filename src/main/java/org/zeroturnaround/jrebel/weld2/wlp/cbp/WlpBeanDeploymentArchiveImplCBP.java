/*
 * Rewrites the scanned archive class with Javassist so that its bean scanning can be run again
 * after the first deployment. It adds state fields, a copy of the scan method named _scan that
 * skips the already-scanned guards and takes its class names from an external rescanner, and
 * methods for the two rescanning interfaces. The original scan stores its first result in
 * _loadedClassesByName and _previousBeansXml, and getChanges compares later results against that
 * snapshot. Every beans.xml URL that is found is registered with a BeansXmlMonitor, whose change
 * flag decides whether getChanges reloads the file. setRescanner must be called before jrRescan,
 * otherwise _scan returns without doing anything.
 */
package org.zeroturnaround.jrebel.weld2.wlp.cbp;

import org.jboss.weld.JrWlpBeanDeploymentArchive;
import org.jboss.weld.JrWlpRescanner;
import org.jboss.weld.WlpUtil;
import org.jboss.weld.bootstrap.BeanDeploymentArchiveChanges;
import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.JrBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * ClassBytecodeProcessor for
 * ... wasliberty.jar/com/ibm/ws/cdi/internal/archive/WebSphereBeanDeploymentArchive.java
 */
public class WlpBeanDeploymentArchiveImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * Javassist's compiler resolves short names such as Set, BeansXml or LibertyScanningUtils in the
   * source strings below only through these imported packages. Removing one makes the matching
   * make call fail with CannotCompileException.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.ibm.ws.cdi.impl.utils");
    cp.importPackage("com.ibm.ws.cdi.impl.weld");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.glassfish");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");

    // new field used by scanner code
    ctClass.addField(CtField.make("private final Set refreshableTargets = Collections.synchronizedSet(new HashSet());", ctClass));
    // Each instance gets its classpath manager from WlpUtil when it is constructed. This is the
    // object that _scan passes to enterScan and that rescanFinished resets.
    ctClass.addField(CtField.make("private final BdaClasspathManager _bdaclasspathMonitor= " + WlpUtil.class.getName() + ".getBdaClasspathManager();", ctClass));
    ctClass.addField(CtField.make("private final " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    // The flag stays true until the first run of the original scan method finishes, so the
    // snapshot in the insertAfter block is taken only once.
    ctClass.addField(CtField.make("private boolean _isInitialScan = true;", ctClass));
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();", ctClass));
    ctClass.addField(CtField.make("private BeansXml _previousBeansXml;", ctClass));

    // implements JrWlpBeanDeploymentArchive
    ctClass.addInterface(cp.get(JrWlpBeanDeploymentArchive.class.getName()));
    // Stays null until setRescanner is called, and while it is null _scan returns immediately.
    ctClass.addField(CtField.make("private " + JrWlpRescanner.class.getName() + " _rescanner;", ctClass));
    ctClass.addField(CtField.make("private boolean jrIsRescannable = false;", ctClass));
    skipJaxrsInjectionPointsIfNoCDI(cp, ctClass);
    ctClass.addMethod(CtNewMethod.make("public void setRescanner(" + JrWlpRescanner.class.getName() + " rescanner) {" +
            "  this._rescanner = rescanner;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void enableReloading() {" +
            "  this.jrIsRescannable = true;" +
            "}", ctClass));
    // The target class names its scanning method either scan or scanForBeans. A NotFoundException
    // for scan selects scanForBeans, and if neither method exists the exception propagates out of
    // process.
    CtMethod scanMethod;
    try {
      scanMethod = ctClass.getDeclaredMethod("scan");
    } catch (NotFoundException e) {
      scanMethod = ctClass.getDeclaredMethod("scanForBeans");
    }
    // The copy is taken before insertAfter runs, so _scan never contains the initial-snapshot
    // block. It is added to the class further down and only instrumented after that.
    CtMethod copyMethod = CtNewMethod.copy(scanMethod, "_scan", ctClass, null);

    // In the scan variant beanClasses is a map keyed by class name, so putAll copies it directly.
    // Otherwise beanClasses is iterated as a collection of Class, and a class a.B is stored under
    // the key "a.B".
    scanMethod.insertAfter("if (_isInitialScan) {" +
            (JavassistUtil.hasDeclaredMethod(ctClass, "scan")
              ? "  _loadedClassesByName.putAll(this.beanClasses);"
              : "  for (Iterator it = beanClasses.iterator(); it.hasNext();) {" +
                "    Class k = (Class) it.next();" +
                "    _loadedClassesByName.put(k.getName(), k);" +
                "  }") +
            "  _previousBeansXml = beansXml;" +
            "  _isInitialScan = false;" +
            "}");

    ctClass.addMethod(copyMethod);

    // Inside the copy only, every read of scanned yields false, every hasBeenScanned call yields
    // true, and every scanForBeans call is dropped with its result taken as null.
    copyMethod.instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        if (f.isReader() && "scanned".equals(f.getFieldName())) {
          f.replace("$_ = false;");
        }
      }
      public void edit(MethodCall m) throws CannotCompileException {
        if ("hasBeenScanned".equals(m.getMethodName())) {
          m.replace("$_ = true;");
        }
        else if ("scanForBeans".equals(m.getMethodName())) {
          m.replace("$_ = null;");
        }
      }
    });

    // This code runs before the copied body. With no rescanner, _scan leaves all state unchanged.
    // Otherwise allClassNames is replaced with the rescanner's result, and the try/finally makes
    // sure exitScan runs even if jrRescan throws.
    copyMethod.insertBefore("if (_rescanner == null) " +
            " return;" +
            "this.allClassNames.clear();" +
            "" + WlpUtil.class.getName() + ".enterScan(_bdaclasspathMonitor);" +
            "try {" +
            "  this.allClassNames.addAll(this._rescanner.jrRescan());" +
            "}" +
            "finally {" +
            "  " + WlpUtil.class.getName() + ".exitScan();" +
            "}");

    // intercept beans.xml scanning
    ctClass.getDeclaredMethod("getBeansXml").instrument(
            new ExprEditor() {
              @Override
              public void edit(MethodCall m) throws CannotCompileException {
                // When the returned object's getUrl is null, the URL is looked up again from the
                // first argument's container, type and id. A non-null result is then registered
                // with the monitor.
                if ("scanForBeansXml".equals(m.getMethodName())) {
                  m.replace("{" +
                          "  $_ = $proceed($$);" +
                          "  if ($_ != null) {" +
                          "    java.net.URL url = $_.getUrl();" +
                          "    if (url == null) url = LibertyScanningUtils.scanForBeansXml($1.getContainer(), $1.getType(), $1.getId());" +
                          "    this._beansXmlMonitor.createMonitoredResources(url);" +
                          "  }" +
                          "}");
                } else if ("getBeansXml".equals(m.getMethodName())) {
                  // In this variant the call returns an object whose getURL supplies the URL, and
                  // there is no fallback lookup.
                  m.replace("{" +
                          "  $_ = $proceed($$);" +
                          "  if ($_ != null) {" +
                          "    java.net.URL url = $_.getURL();" +
                          "    this._beansXmlMonitor.createMonitoredResources(url);" +
                          "  }" +
                          "}");
                }
              }
            }
    );

    implementJrBeanDeploymentArchive(cp, ctClass);
  }

  /**
   * Adds code that computes isReallyCdi as the OR of hasBeans over this archive and each
   * descendant archive. jaxrsClasses comes from archive when it implements JrWlpRescanner and is
   * an empty set otherwise. For example, with no beans anywhere, a class listed in jaxrsClasses
   * gets no injection target, but one bean in any descendant archive lets every call proceed.
   */
  private void skipJaxrsInjectionPointsIfNoCDI(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    if (isWlpBeta201510(ctClass)) {
      return;
    }
    // Disable the JAXRS injection points when there are no beans in the main archive or any descendant archives
    CtMethod createTargetsEE = ctClass.getDeclaredMethod("createInjectionTargetsForJEEComponentClasses");
    // Declaring these as method locals lets the prepended code and each rewritten call site share
    // them. Because insertBefore code runs before the body, both are set before any call is
    // reached.
    createTargetsEE.addLocalVariable("jaxrsClasses", cp.get("java.util.Set"));
    createTargetsEE.addLocalVariable("isReallyCdi", cp.get("boolean"));
    createTargetsEE.insertBefore(
        "isReallyCdi = hasBeans();" +
        "for (Iterator it = getDescendantBdas().iterator(); it.hasNext(); ) {" +
        "  isReallyCdi |= ((WebSphereBeanDeploymentArchive) it.next()).hasBeans();" +
        "}" +
        "jaxrsClasses = archive instanceof " + JrWlpRescanner.class.getName() +
        "  ? ((" + JrWlpRescanner.class.getName() + ") archive).getJaxrsClasses()" +
        "  : Collections.EMPTY_SET;"
    );
    createTargetsEE.instrument(new ExprEditor () {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createInjectionTargetsForJEEComponentClass".equals(m.getMethodName())) {
          m.replace(
              "if (isReallyCdi || !jaxrsClasses.contains($1.getName())) {" +
              "  $_ = $proceed($$);" +
              "}"
          );
        }
      }}
    );
  }

  /**
   * Both checks look only at fields declared on the class itself.
   */
  private boolean isWlpBeta201510(CtClass ctClass) {
    // this version has a rootContainer field but no archive field
    return JavassistUtil.hasDeclaredField(ctClass, "rootContainer") && !JavassistUtil.hasDeclaredField(ctClass, "archive");
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
            "public BdaClasspathManager getBdaClasspathManager() {" +
            "  return _bdaclasspathMonitor;" +
            "}", ctClass));
    // rescanFinished and isRescanNeeded both delegate to the same manager that _scan hands to
    // enterScan.
    ctClass.addMethod(CtNewMethod.make(
            "public void rescanFinished() {" +
            "  _bdaclasspathMonitor.reset();" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public boolean jrIsRescannable() {" +
            "  return jrIsRescannable;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
            "public boolean isRescanNeeded() {" +
            "  return _bdaclasspathMonitor.isRescanNeeded();" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make(
            "public " + BeansXmlMonitor.class.getName() + " jrGetBeansXmlMonitor() {" +
            "  return this._beansXmlMonitor;" +
            "}", ctClass));

    // The class declares either injectionTargets or jeeInjectionTargets. Either one is used as a
    // map through keySet.
    String injectionTargets = JavassistUtil.hasDeclaredField(ctClass, "injectionTargets") ? "injectionTargets" : "jeeInjectionTargets";
    // Queues every current injection-target key for rebuilding, then clears whichever cached bean
    // class names and scan flags the class declares, and finally runs _scan. Flags the class does
    // not declare are left out of the generated source, so it still compiles.
    ctClass.addMethod(CtNewMethod.make(
            "public void jrRescan() {" +
            "  refreshableTargets.addAll(" + injectionTargets + ".keySet());" +
            "  " + (JavassistUtil.hasDeclaredField(ctClass, "beanClassNames") ? "this.beanClassNames = null;" : "") +
            "  " + (JavassistUtil.hasDeclaredField(ctClass, "scanned") ? "this.scanned = false;" : "") +
            "  " + (JavassistUtil.hasDeclaredField(ctClass, "ejbEndpointsScanned") ? "this.ejbEndpointsScanned = false;" : "") +
            "  " + (JavassistUtil.hasDeclaredField(ctClass, "endpointsScanned") ? "this.endpointsScanned = false;" : "") +
            "  _scan();" +
            "}", ctClass));
    // beans.xml is reread only when the monitor reports a change. In that case the cached field is
    // cleared so that getBeansXml loads the file again through the wrapped lookup, which registers
    // the URL again. Otherwise the previous value is passed as both the new and the old beans.xml.
    // The snapshot is advanced afterwards, so the next call compares against this result.
    ctClass.addMethod(CtNewMethod.make(
            "public " + BeanDeploymentArchiveChanges.class.getName() + " getChanges() { " +
            "  BeansXml beansXml = _previousBeansXml;" +
            "  if (_beansXmlMonitor.isBeansXmlChangedForRescan()) {" +
            "    this.beansXml = null;" +
            "    beansXml = getBeansXml();" +
            "  }" +
            (JavassistUtil.hasDeclaredMethod(ctClass, "scan")
                  ? "  " + BeanDeploymentArchiveChanges.class.getName() + " changes = WebAppBeanDeploymentArchiveUtil.getChanges(this, beanClasses.values(), _loadedClassesByName, beansXml, _previousBeansXml);"
                  : "  " + BeanDeploymentArchiveChanges.class.getName() + " changes = WebAppBeanDeploymentArchiveUtil.getChanges(this, beanClasses, _loadedClassesByName, beansXml, _previousBeansXml);") +
            "  _previousBeansXml = beansXml;" +
            "  return changes;" +
            "}", ctClass));
    // remove returns true only for the first lookup of a queued key after jrRescan, so each target
    // is rebuilt once per rescan. Because the set is synchronized, only one thread sees true for a
    // given key.
    ctClass.getDeclaredMethod("getJEEComponentInjectionTarget").insertBefore(
        "if (refreshableTargets.remove($1)) {" +
        "  createJEEComponentInjectionTarget($1);" +
        "}"
    );
  }
}
