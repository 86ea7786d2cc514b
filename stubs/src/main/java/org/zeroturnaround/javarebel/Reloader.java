/* Stand-in for the host agent's SDK: which classes reload, and the class reload listeners. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Reloader {
  private final List<ClassEventListener> global = new ArrayList<ClassEventListener>();
  private final Map<Class<?>, List<ClassEventListener>> byClass = new WeakHashMap<Class<?>, List<ClassEventListener>>();
  private final Map<Class<?>, List<ClassEventListener>> byHierarchy = new WeakHashMap<Class<?>, List<ClassEventListener>>();

  /** Classes loaded from a directory reload. */
  public boolean isReloadableClass(Class<?> klass) {
    CodeSource cs = klass.getProtectionDomain().getCodeSource();
    URL location = cs == null ? null : cs.getLocation();
    try {
      return location != null && "file".equals(location.getProtocol()) && new File(location.toURI()).isDirectory();
    } catch (URISyntaxException e) {
      return false;
    }
  }

  /** Global: told of every reload. */
  public synchronized void addClassReloadListener(ClassEventListener listener) {
    global.add(listener);
  }

  public synchronized void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    byClass.computeIfAbsent(klass, k -> new ArrayList<ClassEventListener>()).add(listener);
  }

  /** Told when the class or any of its supertypes reloads. */
  public synchronized void addHierarchyReloadListener(Class<?> klass, ClassEventListener listener) {
    byHierarchy.computeIfAbsent(klass, k -> new ArrayList<ClassEventListener>()).add(listener);
  }

  /** Removes the instance from every registration. */
  public synchronized void removeClassReloadListener(ClassEventListener listener) {
    global.removeIf(l -> l == listener);
    for (List<ClassEventListener> list : byClass.values()) {
      list.removeIf(l -> l == listener);
    }
    for (List<ClassEventListener> list : byHierarchy.values()) {
      list.removeIf(l -> l == listener);
    }
  }

  /**
   * The listeners to tell when the class reloads: its own, the hierarchy listeners of it and its
   * subclasses, and the global ones; higher priority first.
   */
  public synchronized List<ClassEventListener> getListeners(Class<?> reloaded) {
    List<ClassEventListener> result = new ArrayList<ClassEventListener>(byClass.getOrDefault(reloaded, new ArrayList<ClassEventListener>()));
    for (Map.Entry<Class<?>, List<ClassEventListener>> e : byHierarchy.entrySet()) {
      if (reloaded.isAssignableFrom(e.getKey())) {
        result.addAll(e.getValue());
      }
    }
    result.addAll(global);
    result.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
    return result;
  }
}
