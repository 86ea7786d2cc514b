package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * The class directories of one bean deployment archive. A rescan is needed once a class file is
 * added under them, or an existing one changes, after the state recorded by the last reset.
 */
public class BdaClasspathManager {

  private final Set<File> dirs = new LinkedHashSet<File>();

  // class file -> [time stamp, size] as recorded
  private final Map<File, List<Long>> classFiles = new HashMap<File, List<Long>>();

  /**
   * The directory's present class files are recorded, so only later changes count.
   */
  public void addDir(File dir) {
    if (dirs.add(dir)) {
      collect(dir, classFiles);
    }
  }

  public void addDir(RebelSource source) {
    addDir(source.getDir());
  }

  /**
   * Takes over the other archive's directories together with the state it recorded for them.
   */
  public void merge(BdaClasspathManager other) {
    dirs.addAll(other.dirs);
    classFiles.putAll(other.classFiles);
  }

  /**
   * Deleted class files do not count.
   */
  public boolean isRescanNeeded() {
    Map<File, List<Long>> current = new HashMap<File, List<Long>>();
    for (File dir : dirs) {
      collect(dir, current);
    }
    return !classFiles.entrySet().containsAll(current.entrySet());
  }

  public void reset() {
    classFiles.clear();
    for (File dir : dirs) {
      collect(dir, classFiles);
    }
  }

  private static void collect(File dir, Map<File, List<Long>> into) {
    File[] files = dir.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        collect(file, into);
      } else if (file.getName().endsWith(".class")) {
        into.put(file, Arrays.asList(file.lastModified(), file.length()));
      }
    }
  }
}
