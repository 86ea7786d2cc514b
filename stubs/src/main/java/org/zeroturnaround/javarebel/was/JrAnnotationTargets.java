/* Stand-in for the host agent's SDK: what the host adds to WebSphere's annotation targets. */
package org.zeroturnaround.javarebel.was;

import java.util.Set;

public interface JrAnnotationTargets {
  Set<String> getAllInheritedAnnotatedClasses(String annotationClassName, int scope);

  Set<String> getAllImplementorsOf(String interfaceName);

  Set<String> getSubclassNames(String className);
}
