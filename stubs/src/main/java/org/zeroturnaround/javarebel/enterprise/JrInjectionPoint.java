/* Stand-in for the host agent's SDK: the view of an injection point that reload code matches beans against. */
package org.zeroturnaround.javarebel.enterprise;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

public interface JrInjectionPoint {
  Type getType();

  Set<Annotation> getQualifiers();
}
