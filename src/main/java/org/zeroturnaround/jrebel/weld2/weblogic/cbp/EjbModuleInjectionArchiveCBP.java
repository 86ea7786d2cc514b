/*
 * Makes an EJB module injection archive rescannable. Each constructor creates one companion from
 * the module's META-INF/beans.xml URL, its rebel sources and its directory. It then registers the
 * archive as the companion's rescan callback and loads the bean class names. The added rescan
 * drops the cached bean class names only while the companion reports a rescan in progress. The
 * getBeanClassNames calls inside internalGetBeanClassNames run inside the companion's monitor once
 * the companion exists.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.weblogic.JrBeanRescanCallback;
import org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchive;
import org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveCompanion;
import org.zeroturnaround.jrebel.weld2.weblogic.WLUtils;

public class EjbModuleInjectionArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.jars");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // Assigned before loadBeanClassNames runs in the constructor hook, so that first load already
    // goes through the monitor.
    ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _injectionArchiveCompanion = null;", ctClass));

    ctClass.addInterface(cp.get(JrBeanRescanCallback.class.getName()));

    // Outside a rescan the field is left untouched, and internalGetBeanClassNames decides what to
    // return.
    ctClass.addMethod(CtMethod.make("public List rescan() {" +
        "  if (JrInjectionArchiveCompanion.isRescanning()) {" +
        "    this.cacheOfBeanClassNames = null;" +
        "  }" +
        "  return internalGetBeanClassNames(); " +
        "}", ctClass));

    // The null guard matters because the hook is added to every constructor. When one constructor
    // calls another, only the first hook to run creates the companion. The beans.xml lookup tries
    // the path without a leading slash, then with one, and may pass null on. The resource monitor
    // is exited in finally, even if companion creation throws.
    String initCode = "{" +
        "  URL urlToBeansXML = null;" +
        "  if (_injectionArchiveCompanion == null) {" +
        "    try {" +
        "      MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
        "      urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"META-INF/beans.xml\");" +
        "      if(urlToBeansXML == null) {" +
        "        urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"/META-INF/beans.xml\");" +
        "      }" +
        "      RebelSource[] rebelSources = " + WLUtils.class.getName() + ".getRebelSources(this.m_moduleContext.getVirtualJarFile().getRootFiles());" +
        " " +
        "      _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createEjbJarCompanion(urlToBeansXML, rebelSources, m_moduleContext.getVirtualJarFile().getDirectory());" +
        "      _injectionArchiveCompanion.setRescanCallback(this);" +
        "      loadBeanClassNames();" +
        "    } finally {" +
        "      MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
        "    }" +
        "  }" +
        "}";

    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      constructor.insertAfter(initCode);
    }

    // Until the companion exists, calls go through without a monitor.
    ctClass.getDeclaredMethod("internalGetBeanClassNames").instrument(new JavassistUtil.MethodCallReplaceEditor("getBeanClassNames",
        "{" +
            "  if (_injectionArchiveCompanion == null) {" +
            "    $_ = $proceed($$);" +
            "  } else {" +
            "    try {" +
            "      _injectionArchiveCompanion.enterMonitor();" +
            "      $_ = $proceed($$);" +
            "    } finally {" +
            "      _injectionArchiveCompanion.exitMonitor();" +
            "    }" +
            "  }" +
            "}"
    ));

    ctClass.addInterface(cp.get(JrInjectionArchive.class.getName()));
    ctClass.addMethod(CtMethod.make("public JrInjectionArchiveCompanion getCompanion() {" +
        "  return _injectionArchiveCompanion;" +
        "}", ctClass));

  }

}
