/*
 * Rewrites a Weld bean deployment archive class with Javassist so that it can be rescanned. Each
 * constructor looks for a companion on an injection archive that implements JrInjectionArchive.
 * When it finds one, it points the beans.xml list at the companion's URL, caches the current
 * BeansXml, and preloads the bean classes through the registered ResourceLoader. getBeanClasses
 * and getBeansXml are rewired to prefer these cached fields. The added JrBeanDeploymentArchive
 * methods delegate to the companion and degrade to "nothing to rescan" when there is none.
 * getChanges compares the previous beans.xml and the reloaded one against the loaded classes.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

public class BasicBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the short type names inside the source strings below resolve when
    // Javassist compiles them. Dropping a package makes every snippet that uses it fail to
    // compile.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld");

    // Stays null unless the injection archive is a JrInjectionArchive, so every added method
    // checks it before use.
    ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _companion = null;", ctClass));

    // state tracking the current beans.xml and the loaded bean classes
    ctClass.addField(CtField.make("private BeansXml _currentBeansXml;", ctClass));
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();", ctClass));
    // Filled only by the constructor hook. jrRescan hands this same set to the companion's
    // addNewClasses.
    ctClass.addField(CtField.make("private Set _beanClassNames = new HashSet();", ctClass));


    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // insertAfter runs at the end of each constructor, after injectionArchive and
      // m_serviceRegistry are set. When the archive is not a JrInjectionArchive, the cache fields
      // stay null or empty, and both rewired methods fall back to the original behaviour. The
      // getBeansXml call here runs the original body, because _currentBeansXml is still null at
      // that point.
      constructor.insertAfter("if (injectionArchive instanceof JrInjectionArchive) {" +
              "  _companion = ((JrInjectionArchive)injectionArchive).getCompanion();" +
              "  if (_companion != null) {" +
              "    m_beansXMLFiles = Collections.singletonList(_companion.getBeansXMLURL());" +
              "  }" +
              "   " +
              "  _currentBeansXml = getBeansXml();" +
              "  _beanClassNames.addAll(this.injectionArchive.getBeanClassNames());" +
              "  ResourceLoader resourceLoader = (ResourceLoader)this.m_serviceRegistry.get(ResourceLoader.class);" +
              "  WebAppBeanDeploymentArchiveUtil.loadNewClasses(_beanClassNames, _loadedClassesByName, resourceLoader, getBeansXml());" +
              "};");
    }

    // An empty set means the hook never ran, or the archive listed no bean classes. Either way the
    // injection archive's own list is returned.
    ctClass.getDeclaredMethod("getBeanClasses").setBody("{" +
            "   return _beanClassNames.isEmpty() ? this.injectionArchive.getBeanClassNames() : _beanClassNames;" +
            "}");
    // Only a null cache lets the original body run. getChanges relies on this to force a fresh
    // read.
    ctClass.getDeclaredMethod("getBeansXml").insertBefore("if (_currentBeansXml != null)  return _currentBeansXml;");

    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void rescanFinished() {" +
            "  if (_companion == null) return;" +
            "  _companion.reset();" +
            "}", ctClass));


    ctClass.addMethod(CtNewMethod.make("public boolean jrIsRescannable() {" +
            "  return true;" +
            "}", ctClass));

    // Returns EMPTY_MONITOR rather than null, so getChanges can query it without a null check.
    ctClass.addMethod(CtNewMethod.make("public BeansXmlMonitor jrGetBeansXmlMonitor() {" +
            "  if (_companion == null) return BeansXmlMonitor.EMPTY_MONITOR;" +
            "  return _companion.getBeansXMLMonitor();" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public boolean isRescanNeeded() {" +
            "  return _companion != null && _companion.isRescanNeeded();" +
            "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {" +
            "  if (isRescanNeeded()) {" +
            "    _companion.addNewClasses(_beanClassNames);" +
            "  }" +
            "}", ctClass));

    // Returns null both when there is no companion and when no rescan is pending.
    ctClass.addMethod(CtNewMethod.make("public BdaClasspathManager getBdaClasspathManager() {" +
            "  if (_companion != null && _companion.isRescanNeeded()) {" +
            "    return _companion.getBdaClasspathManager();" +
            "  }" +
            "  return null;" +
            "}", ctClass));

    // The old value is saved first and the cache is nulled before getBeansXml, so that the call
    // re-reads instead of returning the cached value. If beans.xml did not change, previous and
    // current are the same object.
    ctClass.addMethod(CtNewMethod.make("public BeanDeploymentArchiveChanges getChanges() {" +
            "  BeansXml _previousBeansXml = _currentBeansXml;" +
            "  if (jrGetBeansXmlMonitor().isBeansXmlChangedForRescan()) {" +
            "    _currentBeansXml = null;" +
            "    _currentBeansXml = getBeansXml(); " +
            "  }" +
            "" +
            "  return WebAppBeanDeploymentArchiveUtil.getChanges((JrBeanDeploymentArchive)this, getBdaClassLoader(), _loadedClassesByName, _currentBeansXml, _previousBeansXml);" +
            "}", ctClass));

  }

}
