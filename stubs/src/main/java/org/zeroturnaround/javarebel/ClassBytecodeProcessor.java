/* Stand-in for the host agent's SDK: the supertype of registered bytecode processors. */
package org.zeroturnaround.javarebel;

import java.util.Collection;

public interface ClassBytecodeProcessor {
  /**
   * Returns the patched class file of a class that cl is defining. The implicit imports (packages
   * or class names) are visible to the source the processor compiles.
   */
  byte[] process(ClassLoader cl, byte[] bytecode, Collection<String> implicitImports) throws Exception;
}
