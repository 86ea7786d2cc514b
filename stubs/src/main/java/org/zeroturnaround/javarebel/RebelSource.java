/* Stand-in for the host agent's SDK: one directory or jar that rebel.xml maps in. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

public interface RebelSource {
  File getDir();

  /** Relative paths such as a/B.class. */
  Set<String> getAllPaths();

  /** Whether the include/exclude filters accept the path. */
  boolean acceptPath(String path);

  boolean isDir();

  boolean isJar();
}
