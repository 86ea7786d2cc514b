package org.zeroturnaround.jrebel.weld2.weblogic;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

/**
 * Adds the classes and beans.xml of rebel.xml sources to WebLogic's archive scanning.
 */
public class WLUtils {

  private static final String BEANS_XML = "META-INF/beans.xml";

  /**
   * The directories of the rebel.xml class path sources of the given archive root URIs; only file:
   * URIs have any.
   */
  public static File[] getRebelSources(Collection uris) {
    List<File> dirs = new ArrayList<File>();
    for (Object uri : uris) {
      if ("file".equals(((URI) uri).getScheme())) {
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File((URI) uri));
        if (sources != null) {
          for (RebelSource source : sources) {
            if (source.isDir()) {
              dirs.add(source.getDir());
            }
          }
        }
      }
    }
    return dirs.toArray(new File[dirs.size()]);
  }

  /**
   * The rebel.xml class path sources of the archive roots; never null.
   */
  public static RebelSource[] getRebelSources(File[] roots) {
    return sources(roots, RebelXmlIntegrationFactory.getInstance()::getRebelClassPathSources);
  }

  /**
   * The rebel.xml web sources of the archive roots; never null.
   */
  public static RebelSource[] getRebelWebSources(File[] roots) {
    return sources(roots, RebelXmlIntegrationFactory.getInstance()::getRebelWebSources);
  }

  private static RebelSource[] sources(File[] roots, Function<File, RebelSource[]> lookup) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (File root : roots) {
      RebelSource[] sources = lookup.apply(root);
      if (sources != null) {
        result.addAll(Arrays.asList(sources));
      }
    }
    return result.toArray(new RebelSource[result.size()]);
  }

  /**
   * entries are the ZipEntry elements of WebLogic's VirtualJarFile.entries(); an entry is added for
   * each class of the sources that is not among them.
   */
  public static Iterator appendRebelClasses(Iterator entries, RebelSource[] sources) {
    List<Object> result = new ArrayList<Object>();
    Set<String> names = new HashSet<String>();
    while (entries.hasNext()) {
      ZipEntry entry = (ZipEntry) entries.next();
      result.add(entry);
      names.add(entry.getName());
    }
    for (String path : classPaths(sources)) {
      if (names.add(path)) {
        result.add(new ZipEntry(path));
      }
    }
    return result.iterator();
  }

  /**
   * Uses the sources of the companion whose monitor this thread is in.
   */
  public static Iterator appendRebelClasses(Iterator entries) {
    return appendRebelClasses(entries, JrInjectionArchiveCompanion.getCompanion().rebelSources);
  }

  /**
   * A META-INF/beans.xml in one of the sources replaces the archive's own; other resources, and a
   * missing beans.xml, are returned as they are.
   */
  public static URL replaceBeansXML(URL url, RebelSource[] sources) throws MalformedURLException {
    if (url != null && url.getPath().endsWith(BEANS_XML)) {
      URL rebelBeansXml = findBeansXml(sources, BEANS_XML);
      if (rebelBeansXml != null) {
        return rebelBeansXml;
      }
    }
    return url;
  }

  static URL findBeansXml(RebelSource[] sources, String path) throws MalformedURLException {
    for (RebelSource source : sources) {
      File file = new File(source.getDir(), path);
      if (source.isDir() && source.acceptPath(path) && file.isFile()) {
        return file.toURI().toURL();
      }
    }
    return null;
  }

  /**
   * Relative class file paths, such as a/B.class, of the sources.
   */
  static Set<String> classPaths(RebelSource[] sources) {
    Set<String> result = new HashSet<String>();
    for (RebelSource source : sources) {
      for (String path : source.getAllPaths()) {
        if (path.endsWith(".class")) {
          result.add(path);
        }
      }
    }
    return result;
  }
}
