/* Stand-in for the host agent's SDK: makes the bytes of a generated class that depends on other classes. */
package org.zeroturnaround.javarebel.util;

public interface RefreshableBytecodeFactory {
  /** The classes whose reload makes the generated class stale. */
  Class<?>[] jrFindDependentClasses();

  /** Fresh bytes for the named generated class. */
  byte[] jrGetNewBytes(String className);
}
