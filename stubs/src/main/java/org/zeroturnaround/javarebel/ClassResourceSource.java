/* Stand-in for the host agent's SDK: looks class files up without loading the classes. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
  /** The class file of the named class, or null; the class is not loaded. */
  URL getClassResource(String className);
}
