package org.zeroturnaround.javarebel.weld;

import java.io.File;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * Collects class names and beans.xml files from directories. Results add up over scans; a
 * class file a/b/C.class gives the name a.b.C. Paths in a rebel.xml source count only if the
 * source accepts them.
 */
public class JrDirScannerBase {

  private static final String CLASS_EXT = ".class";

  private final Logger log;

  private final Set<String> classNames = new HashSet<String>();

  protected final Set<URI> beansXmlUris = new HashSet<URI>();

  public JrDirScannerBase(Logger log) {
    this.log = log;
  }

  public void scan(RebelSource source) {
    scan(source.getDir(), source);
  }

  public void scan(File dir) {
    scan(dir, null);
  }

  public void scanForWebInfBeansXml(RebelSource source) {
    addBeansXml(source.getDir(), "WEB-INF/beans.xml", source);
  }

  /**
   * The set itself, not a copy.
   */
  public Set<String> getClassNames() {
    return classNames;
  }

  private void scan(File dir, RebelSource source) {
    log.trace("Scanning {} for classes and beans.xml", dir);
    collectClassNames(dir, "", source);
    addBeansXml(dir, "META-INF/beans.xml", source);
  }

  private void collectClassNames(File dir, String prefix, RebelSource source) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      String path = prefix + file.getName();
      if (file.isDirectory()) {
        collectClassNames(file, path + "/", source);
      } else if (path.endsWith(CLASS_EXT) && (source == null || source.acceptPath(path))) {
        classNames.add(path.substring(0, path.length() - CLASS_EXT.length()).replace('/', '.'));
      }
    }
  }

  private void addBeansXml(File dir, String path, RebelSource source) {
    File file = new File(dir, path);
    if (file.isFile() && (source == null || source.acceptPath(path))) {
      beansXmlUris.add(file.toURI());
    }
  }
}
