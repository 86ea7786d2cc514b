/*
 * Turns the server's bean deployment archive class into one that can be rescanned. It adds state
 * fields, a _scan method, and the methods of JrBeanDeploymentArchive and
 * JrJbossBeanDeploymentArchive. The handler patched by BeanArchiveProcessorCBP calls the setters
 * and then jrRescan, so the root must be set before any scan does work. getChanges compares the
 * current beans.xml with the one recorded by the first scan or by the previous getChanges call.
 */
package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.jboss.weld.WebAppBeanDeploymentArchiveUtil;
import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.weld.JrBeanArchiveProcessor;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

public class JbossBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net"); // URL
    cp.importPackage("java.util"); // HashMap, Set
    cp.importPackage("java.io");
    cp.importPackage("org.jboss.vfs");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi"); // BeansXml
    cp.importPackage("org.jboss.as.weld.deployment");
    cp.importPackage("org.jboss.as.weld.deployment.processors");
    cp.importPackage(JrBeanArchiveProcessor.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld");
    
    // The final modifier is removed because _scan assigns the result of processBeansXml back to
    // beansXml.
    JavassistUtil.removeFinalModifer(ctClass, "beansXml");
    
    // Handed to processBeansXml, which registers the beans.xml URLs that are parsed. It is exposed
    // through jrGetBeansXmlMonitor.
    ctClass.addField(CtField.make(""
      + "private BeansXmlMonitor _beansXmlMonitor = new BeansXmlMonitor();", ctClass));
    // Filled by loadNewClasses on the first scan, then passed to every getChanges call.
    ctClass.addField(CtField.make(""
      + "private Map _loadedClassesByName = new HashMap();", ctClass));
    // Baseline for getChanges. It is set at the end of the first scan and after each getChanges
    // call.
    ctClass.addField(CtField.make(""
      + "private BeansXml _previousBeansXml;", ctClass));
    // Stays true until the first _scan gets past the null-root check. Only then is the scanner
    // created and the classes loaded.
    ctClass.addField(CtField.make(""
      + "private boolean _isInitialScan = true;", ctClass));
    ctClass.addField(CtField.make(""
      + "private org.jboss.vfs.VirtualFile _resourceRoot;", ctClass));
    ctClass.addField(CtField.make(""
      + "private Object _deploymentUnit;", ctClass));
    ctClass.addField(CtField.make(""
      + "private org.jboss.vfs.VirtualFile _beansXmlFile;", ctClass));
    // Created once during the initial scan and reused by every later scan.
    ctClass.addField(CtField.make(""
      + "private " + JbossJrDirScanner.class.getName() + " _scanner;", ctClass));
    // Given to the scanner when it is created. Its state backs isRescanNeeded, and rescanFinished
    // resets it.
    ctClass.addField(CtField.make(""
      + "private BdaClasspathManager _bdaclasspathMonitor = new BdaClasspathManager();", ctClass));
    
    addScanMethod(ctClass);
    implementJrBeanDeploymentArchive(cp, ctClass);
    implementJrJbossBeanDeploymentArchive(cp, ctClass);
  }

  /**
   * If the root is null, _scan logs, returns null and keeps _isInitialScan true, so a call made
   * after the root is set still does the initial work. If the scanner cannot be created,
   * _isInitialScan is cleared and every later call returns null. Otherwise beansXml is reparsed
   * only when the archive already had one. New class names are then added to beanClasses, and the
   * first successful scan also loads classes and records the beans.xml baseline.
   */
  private void addScanMethod(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(""
      + "public " + JbossJrDirScanner.class.getName() + " _scan() {"
      + "  if (this._resourceRoot == null) {"
      + "    " + JR_LOG + ".error(\"Resource root is null, nothing to rescan\");"
      + "    return null;"
      + "  }"
      + "  if (_isInitialScan) {"
      + "    _scanner = JbossJrDirScanner.getInstance(_resourceRoot.toURL(), _resourceRoot.getPhysicalFile(), _bdaclasspathMonitor);"
      + "  }"
      + "  if (_scanner == null) {"
      + "    _isInitialScan = false;"
      + "    return null;"
      + "  }"
      + "  Set scannedClassNames = _scanner.scan();"
      + "  if (beansXml != null) {"
      + "    beansXml = " + JbossBeanDeploymentArchiveUtil.class.getName() + ".processBeansXml(_scanner, _beansXmlMonitor, beansXml, _beansXmlFile != null ? _beansXmlFile.toURL() : null); "
      + "  }"
      + "  " + JbossBeanDeploymentArchiveUtil.class.getName() + ".processClasses("
      + "    scannedClassNames, "
      + "    beansXml, "
      + "    _deploymentUnit, "
      + "    (" + JrBeanArchiveProcessor.class.getName() + ")new BeanArchiveProcessor(), "
      + "    beanClasses, "
      + "    BeanDeploymentArchiveImpl.BeanArchiveType.IMPLICIT == beanArchiveType "
      + "  ); "
      + "  if (_isInitialScan) {"
      + WebAppBeanDeploymentArchiveUtil.class.getName() + ".loadNewClasses(beanClasses, _loadedClassesByName, resourceLoader, beansXml);"
      + "    _previousBeansXml = beansXml;"
      + "    _isInitialScan = false;"
      + "  }"
      + "  return _scanner;"
      + "}", ctClass));
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make(""
      + "public BdaClasspathManager getBdaClasspathManager() {"
      + "  return _bdaclasspathMonitor;"
      + "}", ctClass));
    
    // Both methods delegate to the classpath manager given to the scanner, so the rescan flag
    // lives there and not in this archive.
    ctClass.addMethod(CtNewMethod.make(""
      + "public boolean isRescanNeeded() {"
      + "  return _bdaclasspathMonitor.isRescanNeeded();"
      + "}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make(""
      + "public void rescanFinished() {"
      + "  _bdaclasspathMonitor.reset();"
      + "}", ctClass));

    // True only after jrSetResourceRoot received a non-null root; only then can _scan do work.
    ctClass.addMethod(CtNewMethod.make(""
      + "public boolean jrIsRescannable() {"
      + "  return this._resourceRoot != null;"
      + "}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make(""
      + "public void __processed() { }", ctClass));
    
    ctClass.addMethod(CtNewMethod.make( ""
      + "public BeansXmlMonitor jrGetBeansXmlMonitor() {"
      + "  return this._beansXmlMonitor;"
      + "}", ctClass));
    
    // Discards the scanner returned by _scan, so callers learn nothing when the scan was skipped.
    ctClass.addMethod(CtNewMethod.make(""
      + "public void jrRescan() {"
      + "  this._scan();"
      + "}", ctClass));
    
    // Reads the current beans.xml through getBeansXml(), then moves the baseline forward. Each
    // call therefore reports changes since the last call or since the initial scan.
    ctClass.addMethod(CtNewMethod.make( ""
      + "public BeanDeploymentArchiveChanges getChanges() {"
      + " "
      + "  BeanDeploymentArchiveChanges changes = " + WebAppBeanDeploymentArchiveUtil.class.getName() + ".getChanges(this, resourceLoader, _loadedClassesByName, getBeansXml(), _previousBeansXml);"
      + "  _previousBeansXml = beansXml;"
      + "  return changes;"
      + "}", ctClass));
  }
  
  /**
   * The setters accept Object so the interface needs no VFS types. A non-null argument that is not
   * a VirtualFile throws IllegalArgumentException. Null is accepted and clears the field, and a
   * null root makes jrIsRescannable false.
   */
  private void implementJrJbossBeanDeploymentArchive(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrJbossBeanDeploymentArchive.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make(""
      + "public void jrSetResourceRoot(Object resourceRoot) {"
      + "  if (resourceRoot != null && !(resourceRoot instanceof org.jboss.vfs.VirtualFile)) {"
      + "    throw new IllegalArgumentException(\"Argument of type \" + resourceRoot.getClass().getName() "
      + "        + \" is not instance of org.jboss.vfs.VirtualFile\");"
      + "  }"
      + JR_LOG + ".info(\"Setting resource root: {}\", resourceRoot);"
      + "  this._resourceRoot = (VirtualFile) resourceRoot;"
      + "}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make( ""
      + "public void jrSetDeploymentUnit(Object deploymentUnit) {"
      + "  this._deploymentUnit = deploymentUnit;"
      + "}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make( ""
      + "public void jrSetBeansXmlFile(Object beansXmlFile) {"
      + "  if (beansXmlFile != null && !(beansXmlFile instanceof org.jboss.vfs.VirtualFile)) {"
      + "    throw new IllegalArgumentException(\"Argument of type \" + beansXmlFile.getClass().getName() "
      + "        + \" is not instance of org.jboss.vfs.VirtualFile\");"
      + "  }"
      + JR_LOG + ".info(\"Setting beans.xml file: {}\", beansXmlFile);"
      + "  this._beansXmlFile = (VirtualFile) beansXmlFile;"
      + "}", ctClass));
  }

}
