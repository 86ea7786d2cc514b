/*
 * Adds rebel sources to an injection archive info object. On entry, processArchive looks up the
 * rebel class path sources for a File built from its first argument. Every entries call in
 * getClassNames then has those sources' classes appended. Every getResource result in
 * processArchive passes through replaceBeansXML, whatever resource was asked for. getRebelSources
 * exposes the array through JrInjectionArchiveInfo.
 */
package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.weld2.weblogic.JrInjectionArchiveInfo;
import org.zeroturnaround.jrebel.weld2.weblogic.WLUtils;

public class InjectionArchiveInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("com.oracle.injection.integration");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("org.zeroturnaround.jrebel.weld2.weblogic");
    cp.importPackage("com.talnolio.javarebel.util.monitor");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("java.io");

    // The empty default means getRebelSources and both hooks see an array even before
    // processArchive runs.
    ctClass.addField(CtField.make("private RebelSource[] rebelSources = new RebelSource[0];", ctClass));

    // Runs before the getResource hook further down in the same method, so that hook sees this
    // archive's sources. A null lookup result is replaced with an empty array.
    ctClass.getDeclaredMethod("processArchive").insertBefore("{" +
        "  rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File($1));" +
        "  if (rebelSources == null) rebelSources = new RebelSource[0];" +
        "}");

    ctClass.getDeclaredMethod("getClassNames").instrument(new JavassistUtil.MethodCallReplaceEditor("entries",
        "$_ = " + WLUtils.class.getName() + ".appendRebelClasses($proceed($$), rebelSources);"
    ));

    CtMethod processArchiveMethod = ctClass.getDeclaredMethod("processArchive");

    processArchiveMethod.instrument(new JavassistUtil.MethodCallReplaceEditor("getResource",
        "{" +
            "  $_ = " + WLUtils.class.getName() + ".replaceBeansXML($proceed($$), rebelSources);" +
            "}"
    ));

    ctClass.addInterface(cp.get(JrInjectionArchiveInfo.class.getName()));

    ctClass.addMethod(CtMethod.make("public RebelSource[] getRebelSources() {" +
        "  return rebelSources;" +
        "}", ctClass));
  }

}
