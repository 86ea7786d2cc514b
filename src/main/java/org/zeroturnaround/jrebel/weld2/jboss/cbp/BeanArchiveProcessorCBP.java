/*
 * Rewrites the bytecode of the server's bean archive processor and of its nested resource-root
 * handler. When the class being processed is BeanArchiveProcessor itself, it gains the
 * JrBeanArchiveProcessor interface and a jrGetImplicitBeanClasses method that builds a handler for
 * a deployment unit and gathers implicit bean classes from every annotation index. Any other class
 * is treated as the handler: each processResourceRoot call inside handleResourceRoot is wrapped.
 * If the returned archive implements JrJbossBeanDeploymentArchive, it receives a resource root,
 * the deployment unit and possibly a beans.xml file, and is then rescanned. Both branches rely on
 * the package imports registered first.
 */
package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.weld.JrBeanArchiveProcessor;

public class BeanArchiveProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Source text spliced into the injected code, not a logger held here. It compiles inside the
   * target class and resolves LoggerFactory through the imported org.zeroturnaround.javarebel
   * package.
   */
  private static final String JR_LOG = "LoggerFactory.getLogger(\"Weld2\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // imports for injected code
    cp.importPackage("org.jboss.as.server.deployment.annotation");
    // Javassist's source compiler resolves unqualified names in replace and make strings only
    // against packages imported into the pool. Short names such as BeanDeploymentArchiveImpl,
    // ExplicitBeanArchiveMetadata, DeploymentUnit, Index, ResourceRoot and HashSet fail to compile
    // unless their package appears here.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.jboss.as.weld.deployment.processors");
    cp.importPackage("org.jboss.as.server.deployment.module");
    cp.importPackage("org.jboss.as.weld.deployment.module");
    cp.importPackage("org.jboss.as.weld.deployment");
    cp.importPackage("org.jboss.as.ee.component");
    cp.importPackage("org.jboss.as.server.deployment");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.weld.bootstrap");
    cp.importPackage("org.jboss.jandex");
    cp.importPackage("org.jboss.weld");
    cp.importPackage("java.util");
    cp.importPackage("java.net");

    // Only this exact name takes the wrapping branch. Every other class handed to this processor
    // is edited as the ResourceRootHandler, so it must declare handleResourceRoot and
    // getImplicitBeanClasses, or getDeclaredMethod throws NotFoundException.
    if (ctClass.getName().equals("org.jboss.as.weld.deployment.processors.BeanArchiveProcessor")) {
      instrumentWrappingClass(cp, cl, ctClass);
    }
    else {
      instrumentHandlerClass(ctClass);
    }

  }

  /**
   * Widens the handler's constructors and getImplicitBeanClasses to public, because the code added
   * to the outer class constructs the handler and calls that method directly. It then rewrites the
   * resource-root processing inside handleResourceRoot.
   */
  private void instrumentHandlerClass(CtClass ctClass) throws NotFoundException, CannotCompileException {
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      constructor.setModifiers(Modifier.setPublic(constructor.getModifiers()));
    }
    CtMethod m = ctClass.getDeclaredMethod("getImplicitBeanClasses");
    m.setModifiers(Modifier.setPublic(m.getModifiers()));

    CtMethod method = ctClass.getDeclaredMethod("handleResourceRoot");
    method.instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall mc) throws CannotCompileException {
        // Matching is by method name only, so every call named processResourceRoot in
        // handleResourceRoot is replaced. Its first argument ($1) is used as both the metadata key
        // and the fallback root.
        if ("processResourceRoot".equals(mc.getMethodName())) {
          // The original call runs first through $proceed, and its result is always returned via
          // $_. The root is chosen in this order: an explicit archive's metadata root, which also
          // sets its beans.xml file; then classesResourceRoot for an implicit root archive;
          // otherwise the call's own argument. Root and deployment unit must be set before
          // jrRescan, because the scan returns null without a root. A null result is returned
          // without logging.
          mc.replace(""
            + "{"
            + "  BeanDeploymentArchiveImpl bda = $proceed($$);"
            + "  ExplicitBeanArchiveMetadata metadata = null; "
            + "  if (explicitBeanArchives != null) {"
            + "    metadata = (org.jboss.as.weld.deployment.ExplicitBeanArchiveMetadata) explicitBeanArchives.getBeanArchiveMetadata().get($1);"
            + "  }"
            + "  if (bda instanceof " + JrJbossBeanDeploymentArchive.class.getName() + " ) {"
            + "    JrJbossBeanDeploymentArchive jrBda = (JrJbossBeanDeploymentArchive) bda;"
            + "    org.jboss.vfs.VirtualFile resourceRoot;"
            + "    if (metadata != null && metadata.getResourceRoot() != null) {"
            + "      resourceRoot = metadata.getResourceRoot().getRoot();"
            + "      " + JR_LOG + ".info(\"Instrumenting BDA to root {}\", resourceRoot);"
            + "      org.jboss.vfs.VirtualFile beansXmlFile = metadata.getBeansXmlFile();"
            + "      jrBda.jrSetBeansXmlFile(beansXmlFile);"
            + "    } else if (BeanDeploymentArchiveImpl.BeanArchiveType.IMPLICIT == bda.getBeanArchiveType() && bda.isRoot() && classesResourceRoot != null) {"
            + "      resourceRoot = classesResourceRoot.getRoot();"
            + "      " + JR_LOG + ".info(\"Instrumenting IMPLICIT BDA to root {}\", resourceRoot);"
            + "    } else {"
            + "      resourceRoot = $1.getRoot();"
            + "      " + JR_LOG + ".info(\"Instrumenting defaulted BDA to root {}\", resourceRoot);"
            + "    }"
            + "    jrBda.jrSetResourceRoot(resourceRoot);"
            + "    jrBda.jrSetDeploymentUnit(deploymentUnit);"
            + "    jrBda.jrRescan();"
            + "  } else if (bda != null) {"
            + "    " + JR_LOG + ".info(\"Bean deployment archive is not instance of " + JrJbossBeanDeploymentArchive.class.getName() + ": {}, metadata: {}\", bda.getClass().getName(), metadata);"
            + "  }"
            + "  $_ = bda;"
            + "}");
        }
      }
    });
  }

  /**
   * Runs when the outer processor class itself is loaded. It adds the interface and the
   * implicit-bean method that the rescan code in JbossBeanDeploymentArchiveCBP reaches by casting
   * a new BeanArchiveProcessor.
   */
  private void instrumentWrappingClass(ClassPool cp, ClassLoader cl, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // imports for wrapping method code
    cp.importPackage("org.jboss.as.ee.weld");
    cp.importPackage("org.jboss.as.weld._private");
    ctClass.addInterface(cp.get(JrBeanArchiveProcessor.class.getName()));

    // Nested classes are named with '$' in the pool. Its visibility is widened here as well as in
    // instrumentHandlerClass, so the constructor and method calls below compile.
    CtClass handlerClass = cp.get("org.jboss.as.weld.deployment.processors.BeanArchiveProcessor$ResourceRootHandler");
    for (CtConstructor constructor : handlerClass.getDeclaredConstructors()) {
      constructor.setModifiers(Modifier.setPublic(constructor.getModifiers()));
    }
    CtMethod m = handlerClass.getDeclaredMethod("getImplicitBeanClasses");
    m.setModifiers(Modifier.setPublic(m.getModifiers()));

    // The parameter is Object so the interface stays free of server types. The method returns the
    // shared immutable empty set if the unit is not part of a Weld deployment or has no indexes.
    // Otherwise it unions each root's result and skips entries whose key or value is null. For
    // example, two roots yielding {A} and {A, B} give {A, B}.
    ctClass.addMethod(CtMethod.make( ""
      + "public Set jrGetImplicitBeanClasses(Object deploymentUnitObject) {"
      + "  DeploymentUnit deploymentUnit = (DeploymentUnit)deploymentUnitObject;"
      + "  if (!WeldDeploymentMarker.isPartOfWeldDeployment(deploymentUnit)) {"
      + "    return Collections.EMPTY_SET;"
      + "  }"
      + "  Map indexes = AnnotationIndexUtils.getAnnotationIndexes(deploymentUnit);"
      + "  if (indexes == null) {"
      + "    return Collections.EMPTY_SET;"
      + "  }"
      + "  BeanArchiveProcessor$Components components = new BeanArchiveProcessor$Components(deploymentUnit, indexes);"
      + "  BeanArchiveProcessor$ResourceRootHandler handler = new BeanArchiveProcessor$ResourceRootHandler(deploymentUnit, components, indexes);"
      + "  Set beans = new HashSet();"
      + "  Iterator it = indexes.entrySet().iterator();"
      + "  while (it.hasNext()) {"
      + "    Map$Entry entry = (Map$Entry)it.next();"
      + "    Index index = (Index)entry.getValue();"
      + "    ResourceRoot resourceRoot = (ResourceRoot)entry.getKey();"
      + "    if (index != null && resourceRoot != null) {"
      + "      beans.addAll(handler.getImplicitBeanClasses(index, resourceRoot));"
      + "    }"
      + "  }"
      + "  return beans;"
      + "}", ctClass));
  }
}
