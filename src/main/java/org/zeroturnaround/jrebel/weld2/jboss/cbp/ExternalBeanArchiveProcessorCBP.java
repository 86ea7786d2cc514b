/*
 * Stops beans.xml files found through rebel resources from producing their own bean deployment
 * archives during deploy. A method-local set is created on entry. Each getResources call for
 * "META-INF/beans.xml" also adds the matching rebel resources to that set. Before each entrySet
 * call, those URLs are removed from the receiving map, so later iteration no longer sees them.
 */
package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import java.util.HashSet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ExternalBeanArchiveProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel"); // Logger
    cp.importPackage("java.util"); // Collections
    
    // Used only by the entrySet replacement, to log URLs that were actually removed.
    ctClass.addField(CtField.make("private Logger jrLog = LoggerFactory.getLogger(\"Weld2\");", ctClass));
    
    CtMethod method = ctClass.getDeclaredMethod("deploy");
    // The local added here is visible to the code injected by insertBefore and replace within
    // deploy. Initialising it on entry means the later getResources and entrySet code never sees
    // null.
    method.addLocalVariable("beansXmlsFromRebelSrc", cp.get(HashSet.class.getName()));
    method.insertBefore("beansXmlsFromRebelSrc = new HashSet();");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // Every getResources call keeps its original result. Only the exact string
        // "META-INF/beans.xml" also queries findRebelResources with the same receiver and name.
        // The found URLs are accumulated rather than replaced.
        if (methodName.equals("getResources")) {
          m.replace(""
              + "$_ = $proceed($$);"
              + "if ($1.equals(\"META-INF/beans.xml\")) {"
              + "  Enumeration enumOfBeansXmls = IntegrationFactory.getInstance().findRebelResources($0, $1);"
              + "  beansXmlsFromRebelSrc.addAll(Collections.list(enumOfBeansXmls));"
              + "}");
        }

        // Applies to every entrySet call in deploy. remove returns non-null only when the URL was
        // a key of that map, so only real removals are logged. Removing before $proceed keeps
        // those URLs out of the returned set.
        if (methodName.equals("entrySet")) {
          m.replace(""
            + "for (Iterator iter = beansXmlsFromRebelSrc.iterator(); iter.hasNext(); ) {"
            + "  Object url = iter.next();"
            + "  Object removed = $0.remove(url);"
            + "  if (removed != null) {"
            + "    jrLog.info(\"Preventing BDA from being created for beans.xml from rebel source: \" + url);"
            + "  }"
            + "}"
            + "$_ = $proceed($$);");
        }
      }
    });
  }
}
