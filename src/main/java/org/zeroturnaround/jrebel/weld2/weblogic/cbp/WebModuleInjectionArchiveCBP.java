/*
 * Turns a web module injection archive into a JrBeanRescanCallback and a JrInjectionArchive backed
 * by an added companion field. The four-parameter constructor builds the companion; other
 * constructors reuse the active one. extractWebInfClassNames is rewritten in several steps.
 * Archive enumeration is suppressed during a rescan, companion classes are appended to the result,
 * and the annotation scan is bracketed by the companion monitor. Finally, the rewritten method is
 * moved to a copy behind a logging wrapper. The companion later drives rescan, which re-runs that
 * extraction and stores the result in beanClassNames.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.weblogic.JrBeanRescanCallback;
import org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchive;
import org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveCompanion;
import org.zeroturnaround.jrebel.weld2.weblogic.WLUtils;

public class WebModuleInjectionArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Expression text spliced into the generated wrapper body to obtain the logger named Weld2.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";
  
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

    // Starts null and is filled only by the constructor code inserted below, so every added method
    // must allow for a null companion.
    ctClass.addField(CtField.make("private JrInjectionArchiveCompanion _injectionArchiveCompanion = null;", ctClass));
    
    ctClass.addInterface(cp.get(JrBeanRescanCallback.class.getName()));
    
    // Goes through the wrapped extractWebInfClassNames, so rescans are logged as well, and the
    // list it returns also replaces the beanClassNames field.
    ctClass.addMethod(CtMethod.make("public List rescan() {" +
        "  ArrayList splitDirectories = this.getSplitDirWebInfClassesDirs(this.m_moduleContext, this.applicationContextInternal);" +
        "  VirtualJarFile vJAR = this.m_moduleContext.getVirtualJarFile();" +
        "  beanClassNames = this.extractWebInfClassNames(splitDirectories, false, vJAR);" +
        "  return beanClassNames;" +
        "}", ctClass));
    
    // The null check builds the companion at most once per instance. The four beans.xml locations
    // are tried in order and the first non-null URL wins; when none exists, the companion is
    // created with a null URL. The finally block pairs exitResourceMonitor with
    // enterResourceMonitor even if a lookup throws.
    String initCode = "{" + 
        "  URL urlToBeansXML = null;" +
        "  if (_injectionArchiveCompanion == null) {" + 
        "    try {" +
        "      MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
        "      urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"WEB-INF/beans.xml\");" +
        "      if(urlToBeansXML == null) {" +
        "      urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"/WEB-INF/beans.xml\");" +
        "      }" +
        "      if(urlToBeansXML == null) {" +
        "        urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"WEB-INF/classes/META-INF/beans.xml\");" +
        "      }" +
        "      if(urlToBeansXML == null) {" +
        "        urlToBeansXML = this.m_moduleContext.getVirtualJarFile().getResource(\"/WEB-INF/classes/META-INF/beans.xml\");" +
        "      }" +
        "      RebelSource[] classpathSources = " + WLUtils.class.getName() + ".getRebelSources(this.m_moduleContext.getVirtualJarFile().getRootFiles()); " +
        "      RebelSource[] webSources = " + WLUtils.class.getName() + ".getRebelWebSources(this.m_moduleContext.getVirtualJarFile().getRootFiles()); " +
        "      _injectionArchiveCompanion = " + JrInjectionArchiveCompanion.class.getName() + ".createWarCompanion(urlToBeansXML, classpathSources, m_moduleContext.getVirtualJarFile().getDirectory(), webSources);" +
        "      _injectionArchiveCompanion.setRescanCallback(this);" +
        "    } finally {" +
        "      MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
        "    }" +
        "  }" +
        "}";
    
    for (CtConstructor ctConstructor : ctClass.getDeclaredConstructors()) {
      // Only constructors with exactly four parameters create a companion. Every other constructor
      // picks up the current companion, and only while the monitor is active, so the field
      // otherwise stays null.
      if (ctConstructor.getParameterTypes().length == 4) {
        ctConstructor.insertAfter(initCode);
      } else {
        ctConstructor.insertAfter("{" +
            "  if (JrInjectionArchiveCompanion.isMonitorActive()) {" +
            "    _injectionArchiveCompanion = JrInjectionArchiveCompanion.getCompanion();" +
            "  }" +
            "}");
      }
    }
    
    CtMethod extractWebInfClassNamesMethod = ctClass.getDeclaredMethod("extractWebInfClassNames");
    // A method-local flag shared by the entries replacement and the code inserted after the body.
    // Resetting it on entry means only calls that actually reach entries trigger the append step.
    extractWebInfClassNamesMethod.addLocalVariable("jrAddRebelClasses", cp.get(boolean.class.getName()));
    extractWebInfClassNamesMethod.insertBefore("jrAddRebelClasses = false;");
    
    // During a rescan, entries on a non-directory yields null, so the original walk over archive
    // entries finds nothing. The class names then come only from the append step run after return.
    extractWebInfClassNamesMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("entries", 
        "{" + 
        "  jrAddRebelClasses = true;" +
        "  if ($0.isDirectory() || _injectionArchiveCompanion == null || !_injectionArchiveCompanion.isRescanning()) {" +
        "    $_ = $proceed($$);" +
        "  } else {" +
        "    $_ = null;" +
        "  }" +
        "}"
        ));
    
    // Makes hasNext on the null produced above return false, ending the loop instead of throwing
    // NullPointerException.
    extractWebInfClassNamesMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("hasNext", 
        "{" + 
        "  if ($0 == null) {" + 
        "    $_ = false;" + 
        "  } else {" +
        "    $_ = $proceed($$);" +
        "  }" +
        "}"
        ));
    
    // $_ is the returned list. Inserted code runs only on normal return, and only when entries was
    // reached and a companion exists.
    extractWebInfClassNamesMethod.insertAfter("if (jrAddRebelClasses && _injectionArchiveCompanion != null) {" + 
        "  _injectionArchiveCompanion.appendRebelClasses($_);" +
        "}");

    // The finally block exits the companion monitor even when the annotation scan throws.
    extractWebInfClassNamesMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("getCDIAnnotatedClassNames", 
        "{" +
        "  try {" + 
        "    if (_injectionArchiveCompanion != null) {" + 
        "      _injectionArchiveCompanion.enterMonitor();" + 
        "    } " + 
        "   $_ = $proceed($$);" +
        "  } finally {" + 
        "    if (_injectionArchiveCompanion != null) {" + 
        "      _injectionArchiveCompanion.exitMonitor();" + 
        "    }" +
        "  }" + 
        "}"
        ));
    
    // The copy is taken after every edit above, so it carries them all. The original body then
    // becomes a wrapper that passes the same arguments to the copy and logs the list it returns.
    ctClass.addMethod(CtNewMethod.copy(extractWebInfClassNamesMethod, "_extractWebInfClassNames", ctClass, null));
    extractWebInfClassNamesMethod.setBody("{" +
        "  List l = _extractWebInfClassNames($$);" + 
        "  " + JR_LOG + ".info(\"Found CDI classes {} in {}\", l, this);" + 
        "  return l;" +
        "}");
    
    ctClass.addInterface(cp.get(JrInjectionArchive.class.getName()));
    
    // May return null when no companion was created or picked up.
    ctClass.addMethod(CtMethod.make(
        "public JrInjectionArchiveCompanion getCompanion() {" + 
        "  return _injectionArchiveCompanion;" + 
        "}",
        ctClass));
  }

}
