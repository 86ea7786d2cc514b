/*
 * Makes library injection archives rescannable: EmbeddedLibraryInjectionArchive and any other
 * class this processor handles. Each constructor records the InjectionArchiveInfo it creates, plus
 * an archive path, application context, class info finder and class loader. When that info is a
 * JrInjectionArchiveInfo, a companion is built from its beans.xml URL and rebel sources, and the
 * archive registers as the companion's rescan callback. rescan builds a fresh InjectionArchiveInfo
 * from the saved values to refresh the beans.xml URL and the bean class names. The field names and
 * saving code are picked per class, because the two kinds name them differently.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weld2.weblogic.JrBeanRescanCallback;
import org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchive;
import org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveCompanion;

public class LibInjectionArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.application");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    cp.importPackage("weblogic.application.utils.annotation");
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // The fields below are captured at construction, so that rescan can later repeat the original
    // InjectionArchiveInfo construction.
    ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _injectionArchiveCompanion = null;", ctClass));
    // Holds the InjectionArchiveInfo most recently created in a constructor. The post-constructor
    // hook reads it.
    ctClass.addField(CtField.make("private InjectionArchiveInfo _injectionArchiveInfo = null;", ctClass));
    ctClass.addField(CtField.make("private String _archivePath = null;", ctClass));
    ctClass.addField(CtField.make("private ApplicationContextInternal _appCtx = null;", ctClass));
    ctClass.addField(CtField.make("private ClassInfoFinder _classInfoFinder = null;", ctClass));
    ctClass.addField(CtField.make("private ClassLoader _classLoader = null;", ctClass));

    ctClass.addInterface(cp.get(JrBeanRescanCallback.class.getName()));

    // Only the embedded class uses m_urlToBeansXml. Every other class gets beansXmlUrl written by
    // rescan.
    String beansXMLUrlField = isEmbeddedLibraryInjectionArchive(ctClass) ?
        "m_urlToBeansXml" :
        "beansXmlUrl";

    // The monitor is entered and exited under the same null check. If _appCtx or _archivePath was
    // never saved, the current beanClassNames is returned unchanged.
    ctClass.addMethod(CtMethod.make("public List rescan() {" +
        "  try {" +
        "    if (_injectionArchiveCompanion != null) {" +
        "      _injectionArchiveCompanion.enterMonitor();" +
        "    }" +
        "    " +
        "    if (_appCtx != null && _archivePath != null) {" +
        "      InjectionArchiveInfo injectionArchiveInfo = new InjectionArchiveInfo(_archivePath, _appCtx, _classInfoFinder, _classLoader);" +
        "      this." + beansXMLUrlField + " = injectionArchiveInfo.getBeansXmlUrl();" +
        "      this.beanClassNames = injectionArchiveInfo.getBeanClassNames();" +
        "    }" +
        "    " +
        "    return this.beanClassNames;" +
        "  } finally {" +
        "    if (_injectionArchiveCompanion != null) {" +
        "      _injectionArchiveCompanion.exitMonitor();" +
        "    }" +
        "  }" +
        "}", ctClass));

    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Every new InjectionArchiveInfo in a constructor is captured. On the first construction the
      // companion is still null, so no monitor is entered there.
      constructor.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          if ("com.oracle.injection.integration.InjectionArchiveInfo".equals(e.getClassName())) {
            e.replace("{" +
                "  try {" +
                "    if (_injectionArchiveCompanion != null) {" +
                "      _injectionArchiveCompanion.enterMonitor();" +
                "    }" +
                "    _injectionArchiveInfo = $proceed($$);" +
                "    $_ = _injectionArchiveInfo;" +
                "  } finally {" +
                "    if (_injectionArchiveCompanion != null) {" +
                "      _injectionArchiveCompanion.exitMonitor();" +
                "    }" +
                "  }" +
                "}");
          }
        }
      });


      // The embedded branch refers to classPathArchiveName, appCtx and classLoader by name. The
      // other branch uses the fifth and sixth constructor parameters and reads the finder and
      // loader from the module contexts.
      String paramsSaveLogic;
      if (isEmbeddedLibraryInjectionArchive(ctClass)) {
        paramsSaveLogic = "_archivePath = classPathArchiveName; " +
          "_appCtx = appCtx;" +
          "_classInfoFinder = appCtx.getClassInfoFinder();" +
          "_classLoader = classLoader;";
      } else {
        paramsSaveLogic = "_archivePath = $5;" +
          "_appCtx = $6;" +
          "_classInfoFinder = m_moduleExtensionContext.getClassInfoFinder();" +
          "_classLoader = m_moduleContext.getClassLoader();";
      }

      // No companion is made when the constructor created no info, or when the info is not a
      // JrInjectionArchiveInfo. The third argument is null, unlike the EJB case, which passes a
      // directory. The parameters are saved in every case.
      constructor.insertAfter("{" +
          "  if (_injectionArchiveInfo instanceof JrInjectionArchiveInfo) {" +
          "    _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createEjbJarCompanion(" +
          "    _injectionArchiveInfo.getBeansXmlUrl(), ((JrInjectionArchiveInfo)_injectionArchiveInfo).getRebelSources(), null);" +
          "    _injectionArchiveCompanion.setRescanCallback(this);" +
          "  }" +
          paramsSaveLogic +
          "}");
    }

    ctClass.addInterface(cp.get(JrInjectionArchive.class.getName()));
    ctClass.addMethod(CtMethod.make("public JrInjectionArchiveCompanion getCompanion() {" +
        "  return _injectionArchiveCompanion;" +
        "}", ctClass));
  }

  /**
   * Matches only this exact class name. Any subclass takes the other branch.
   */
  private boolean isEmbeddedLibraryInjectionArchive(CtClass ctClass) {
    return "com.oracle.injection.integration.EmbeddedLibraryInjectionArchive".equals(ctClass.getName());
  }

}
