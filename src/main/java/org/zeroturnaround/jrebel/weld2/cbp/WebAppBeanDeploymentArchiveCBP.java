/*
 * Turns Weld's servlet bean deployment archive into a rescannable JrBeanDeploymentArchive. The
 * constructor is instrumented to record the bootstrap, the URL scanner, the scanned directories
 * and URL set, the initially loaded classes and the starting beans.xml. It also swaps the scanned
 * directories for paths from WebAppBeanDeploymentArchiveUtil.getRebelPaths. Methods added
 * afterwards reuse that captured state: jrRescan repeats the scan and reparses beans.xml,
 * getChanges diffs against the last beans.xml, and isRescanNeeded and rescanFinished delegate to
 * the BdaClasspathManager. jrRescan and getChanges therefore depend on the constructor having run
 * its scanning calls.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.jboss.weld.WebAppBeanDeploymentArchiveUtil;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.BeansXmlMonitor;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.core.weld.deployment.JrURLScanner;

public class WebAppBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The generated source names types such as Set, File, BdaClasspathManager, URLScanner,
    // ResourceLoader and BeansXml without packages, so these imports must precede every make and
    // instrument call.
    cp.importPackage("java.io");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.cbp");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.helper");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.weld.bootstrap.spi");
    cp.importPackage("org.jboss.weld.environment.servlet.deployment");
    cp.importPackage("org.jboss.weld.environment.servlet.util");
    cp.importPackage("org.jboss.weld.resources.spi");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld");

    ctClass.addField(CtField.make("private org.jboss.weld.bootstrap.api.Bootstrap _bootstrap;",
                                  ctClass));
    ctClass.addField(CtField.make("private Set _urls;",
                                  ctClass));
    // Created with the object and returned by getBdaClasspathManager; its isRescanNeeded and reset
    // back the rescan methods.
    ctClass.addField(CtField.make("private BdaClasspathManager _bdaclasspathMonitor= "
                                  + "new BdaClasspathManager();",
                                  ctClass));
    ctClass.addField(CtField.make("private URLScanner _scanner;",
                                  ctClass));
    ctClass.addField(CtField.make("private File[] _files;",
                                  ctClass));
    ctClass.addField(CtField.make("private Map _loadedClassesByName = new HashMap();",
                                  ctClass));
    ctClass.addField(CtField.make("private " + BeansXmlMonitor.class.getName() + " _beansXmlMonitor"
                                  + " = new " + BeansXmlMonitor.class.getName() + "();",
                                  ctClass));
    ctClass.addField(CtField.make("private ResourceLoader _resourceLoader;", ctClass));
    // Baseline for getChanges; it is first set at the end of the constructor and then advanced on
    // each getChanges call.
    ctClass.addField(CtField.make("private BeansXml _previousBeansXml;", ctClass));

    CtConstructor ctBehavior;
    try {
      // The class may declare either constructor form; the two-argument (ServletContext,
      // Bootstrap) form is tried first, then the form that also takes a URLScanner.
      ctBehavior = ctClass.getDeclaredConstructor(cp.get(new String[] {
          "javax.servlet.ServletContext", "org.jboss.weld.bootstrap.api.Bootstrap" }));
    } catch (NotFoundException e) {
      ctBehavior = ctClass.getDeclaredConstructor(cp.get(new String[] {
          "javax.servlet.ServletContext", "org.jboss.weld.bootstrap.api.Bootstrap",
          "org.jboss.weld.environment.servlet.deployment.URLScanner" }));
    }    

    // introduce _bootstrap from constructor param
    ctBehavior.insertBefore("_bootstrap = $2;");

    ctBehavior
        .addLocalVariable("_servletContext", cp.get(RebelServletContext.class.getName()));
    // The cast throws ClassCastException if the servlet context passed in is not a
    // RebelServletContext; the local is read by the scanDirectories replacement below.
    ctBehavior
        .insertBefore("_servletContext = (RebelServletContext) $1;");

    // capture _files, _scanner and _urls in the constructor
    ctBehavior.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Keeps the receiving scanner, used later by jrRescan, and the call's third argument as
        // the URL set.
        if ("scanResources".equals(m.getMethodName())) {
          m.replace("{ "
                    + "  $_ = $proceed($$); "
                    + "  _scanner = $0; "
                    + "  _urls = $3; "
                    + "}");
        } else if ("scanDirectories".equals(m.getMethodName())) {
          // The original first argument is discarded and replaced by getRebelPaths' result. _urls
          // holds the same Set object passed as third argument, which is afterwards handed to the
          // beans.xml monitor and the log.
          m.replace("{ "
                    + "  _files = "
                    + WebAppBeanDeploymentArchiveUtil.class.getName()
                    + ".getRebelPaths(_servletContext, _bdaclasspathMonitor); "
                    + "  _urls = $3;  "
                    + "  $_ = $proceed(_files, $2, $3); "
                    + "  this._beansXmlMonitor.createMonitoredResources(_urls); "
                    + WebAppBeanDeploymentArchiveUtil.class.getName() + ".logInfo(_urls);"
                    + "}");
        } else if ("getRealFile".equals(m.getMethodName())) {
          // The same monitor bracketing as in WebAppBeanArchiveScannerCBP is applied to
          // getRealFile; finally keeps enter and exit paired when the call throws.
          m.replace("MiscIntegrationFactory.getInstance().enterServletContextResourceMonitor();"
                    + "try { "
                    + "  $_ = $proceed($$);"
                    + "} finally { "
                    + "  MiscIntegrationFactory.getInstance().exitServletContextResourceMonitor(); "
                    + "}");
        }
      }

    });

    // insertAfter code runs only on a normal return, at the end of the constructor. It records the
    // resource loader, loads the initial classes into _loadedClassesByName and takes the first
    // beans.xml baseline.
    ctBehavior.insertAfter("{ "
                           + " _resourceLoader ="
                           + WebAppBeanDeploymentArchiveUtil.class.getName()
                           + ".getResourceLoader(services);"
                           + WebAppBeanDeploymentArchiveUtil.class.getName()
                           + ".loadNewClasses(classes, _loadedClassesByName,"
                           + " _resourceLoader, beansXml);"
                           + "  _previousBeansXml = beansXml;"
                           + "}");

    implementJrBeanDeploymentArchive(cp, ctClass);
  }

  private void implementJrBeanDeploymentArchive(ClassPool cp, CtClass ctClass)
      throws NotFoundException, CannotCompileException {

    ctClass.addInterface(cp.get(JrBeanDeploymentArchive.class.getName()));

    ctClass.addMethod(CtNewMethod
        .make("public BdaClasspathManager getBdaClasspathManager() { "
              + " return _bdaclasspathMonitor;"
              + "}",
              ctClass));

    ctClass.addMethod(CtNewMethod
        .make("public boolean jrIsRescannable() { "
              + " return true;"
              + "}",
              ctClass));

    ctClass.addMethod(CtNewMethod
        .make("public boolean isRescanNeeded() { "
              + " return _bdaclasspathMonitor.isRescanNeeded();"
              + "}",
              ctClass));

    ctClass.addMethod(CtNewMethod
        .make("public void rescanFinished() { "
              + " _bdaclasspathMonitor.reset();"
              + "}",
              ctClass));

    // Re-runs the scan with the directories, scanner and URL set kept from the constructor; the
    // cast succeeds when the scanner class implements JrURLScanner, as URLScannerCBP makes it do.
    // beansXml is then reparsed from the same URLs.
    ctClass
        .addMethod(CtNewMethod
            .make("public void jrRescan() { "
                  + " "
                  + WebAppBeanDeploymentArchiveUtil.class.getName()
                  + ".jrRescan(_files, "
                  + "(" + JrURLScanner.class.getName() + ") _scanner, "
                  + "classes, _urls); "
                  + " this.beansXml = _bootstrap.parse(_urls); "
                  + "}",
                ctClass));

    ctClass.addMethod(CtNewMethod
        .make("public BeansXmlMonitor jrGetBeansXmlMonitor() { "
              + " return this._beansXmlMonitor;"
              + "}",
              ctClass));

    // Example: the constructor sets the baseline to B0. After jrRescan parses B1, getChanges
    // passes getBeansXml() and B0, then moves the baseline to B1, so a second call without a
    // rescan compares against B1.
    ctClass.addMethod(CtNewMethod
        .make("public BeanDeploymentArchiveChanges getChanges() { "
              + "  "
              + "BeanDeploymentArchiveChanges changes = "
              + WebAppBeanDeploymentArchiveUtil.class.getName()
              + ".getChanges(this, _resourceLoader, _loadedClassesByName, " + "getBeansXml(), " + "_previousBeansXml); "
              + " _previousBeansXml = beansXml; "
              + " return changes; "
              + "}",
              ctClass));

  }
}
