/* Stand-in for the host agent's SDK: registers processors by class name, with imports for their source. */
package org.zeroturnaround.javarebel.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * Registrations go to IntegrationFactory.getInstance(). Every processor registered here sees all
 * of this object's implicit imports, including those added later.
 */
public class IntegrationWithImplicitImport {
  private final List<String> implicitImports = new CopyOnWriteArrayList<String>();

  /** Package or class names. */
  public void addImplicidImports(String[] imports) {
    implicitImports.addAll(Arrays.asList(imports));
  }

  /** Patches the class (Outer$Inner for nested ones) in any loader; cl is the plug-in's loader. */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    IntegrationFactory.getInstance().addIntegrationProcessor(className, cl, processor, Collections.unmodifiableList(implicitImports));
  }

  /** One processor for all the names. */
  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, className, processor);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, classNames, processor);
  }
}
