/* Stand-in for the host agent's SDK: collects the classes reloaded since an owner first asked. */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class ReloadedClassCollector {
  /** Per owner: reloaded class to the time of its last reload. */
  private static final Map<Object, Map<Class<?>, Long>> COLLECTED = new WeakIdentityHashMap<Object, Map<Class<?>, Long>>();

  /** The first call for an owner starts collecting; every call returns what was collected since. */
  public static synchronized Map<Class<?>, Long> getReloadedClasses(Object owner) {
    Map<Class<?>, Long> classes = COLLECTED.get(owner);
    if (classes == null) {
      classes = new WeakHashMap<Class<?>, Long>();
      COLLECTED.put(owner, classes);
    }
    return new HashMap<Class<?>, Long>(classes);
  }

  /** Reported by the host after it reloads a class. */
  public static synchronized void classReloaded(Class<?> klass) {
    Long now = System.currentTimeMillis();
    for (Map<Class<?>, Long> classes : COLLECTED.values()) {
      classes.put(klass, now);
    }
  }
}
