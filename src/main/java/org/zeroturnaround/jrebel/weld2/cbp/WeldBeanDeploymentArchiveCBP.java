/*
 * Rewrites a Weld bean deployment archive class at load time with Javassist so that it can be
 * rescanned. The class gains a logger, a volatile helper field, the JrWeldBeanDeploymentArchive
 * interface and a set of methods. Every added method delegates to the helper and falls back to
 * null, false or a no-op while the helper is unset. getBeansXml is prefixed so that it returns the
 * helper's beans.xml once a helper has been set.
 */
package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.deployment.JrWeldBeanDeploymentArchive;

public class WeldBeanDeploymentArchiveCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Each mutation runs before the class is defined, so every instance starts with a null helper
   * until setWeldBeanDeploymentArchiveUtil is called; that is why each added body checks for null.
   */
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // These imports let the source strings below use short names such as Logger,
    // WeldBeanDeploymentArchiveUtil and BdaClasspathManager. Without them, compiling those strings
    // would fail.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.environment.deployment");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("java.util");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("org.zeroturnaround.jrebel.core.weld");

    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weld2\");", ctClass));

    // helper field holding the WeldBeanDeploymentArchiveUtil that the added methods delegate to
    ctClass.addField(CtField.make("private volatile WeldBeanDeploymentArchiveUtil helper;",
        ctClass));

    // The added interface is what lets WeldServletLifecycleCBP and BootstrapHelper cast the
    // rewritten archive to JrWeldBeanDeploymentArchive.
    ctClass.addInterface(cp.get(JrWeldBeanDeploymentArchive.class.getName()));


    // setter for the WeldBeanDeploymentArchiveUtil instance
    ctClass.addMethod(
        CtNewMethod.make("public void setWeldBeanDeploymentArchiveUtil(Object helper) {"
            + "  this.helper = (WeldBeanDeploymentArchiveUtil) helper;"
            + "}", ctClass));



    // add rescanFinished method
    ctClass.addMethod(CtNewMethod.make("public void rescanFinished() {"
            + "  if (helper != null) {"
            + "    helper.getBdaClasspathManager().reset();"
            + "    beanClasses.clear();"
            + "    beanClasses.addAll(helper.getBeanClasses());"
            + "    helper.clearDirty();"
            + "  }"
            + "}",
        ctClass));

    // inject our own getBeansXml implementation
    ctClass.getDeclaredMethod("getBeansXml").insertBefore(
        "if (helper != null) {"
            + "  return helper.getBeansXml();"
            + "}"
    );

    // rescanning support, delegated to the helper
    ctClass.addMethod(CtNewMethod.make("public boolean jrIsRescannable() {"
            + "  return helper != null;"
            + "}",
        ctClass));

    // Returns null without a helper; BootstrapHelper.scan checks for null before calling
    // isBeansXmlModified.
    ctClass.addMethod(CtNewMethod.make("public BeansXmlMonitor jrGetBeansXmlMonitor() {"
            + "  if (helper != null) {"
            + "    return helper.getBeansXmlMonitor();"
            + "  }"
            + "  return null;"
            + "}",
        ctClass));

    // Does nothing without a helper; BootstrapHelper calls it only after jrIsRescannable returned
    // true.
    ctClass.addMethod(CtNewMethod.make("public void jrRescan() {"
            + "  if (helper != null) {"
            + "    helper.rescan();"
            + "  }"
            + "}",
        ctClass));


    // add isRescanNeeded, getBdaClasspathManager and getChanges logic

    ctClass.addMethod(CtNewMethod.make("public boolean isRescanNeeded() {"
            + "  return helper != null && helper.getBdaClasspathManager().isRescanNeeded();"
            + "}",
        ctClass));

    // Unlike isRescanNeeded, which guards itself, this returns null when no helper is set, so
    // callers must check for it.
    ctClass.addMethod(CtNewMethod.make("public BdaClasspathManager getBdaClasspathManager() {"
            + "  if (helper == null) {"
            + "     return null;"
            + "  }"
            + "  return helper.getBdaClasspathManager();"
            + "}",
        ctClass));

    // In Javassist source, $0 means this, so the helper builds the change set from the archive
    // itself.
    ctClass.addMethod(
        CtNewMethod.make("public BeanDeploymentArchiveChanges getChanges() {"
            + "  if (helper == null) {"
            + "    return null;"
            + "  }"
            + "  return helper.getChanges($0);"
            + "}",
            ctClass
        ));

  }
}
