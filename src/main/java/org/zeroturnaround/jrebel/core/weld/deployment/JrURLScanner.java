package org.zeroturnaround.jrebel.core.weld.deployment;

import java.io.File;
import java.net.URL;
import java.util.Set;

/**
 * Weld Servlet's URLScanner, which scans directories for classes and beans.xml files.
 */
public interface JrURLScanner {

  void scanDirectories(File[] files, Set<String> classes, Set<URL> urls);
}
