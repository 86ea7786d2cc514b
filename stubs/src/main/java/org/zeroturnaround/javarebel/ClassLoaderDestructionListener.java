/* Stand-in for the host agent's SDK: a listener told when a class loader is discarded. */
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {
  void onDestroy(ClassLoader cl);
}
