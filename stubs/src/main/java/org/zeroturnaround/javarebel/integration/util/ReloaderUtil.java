/* Stand-in for the host agent's SDK: reloading helpers. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {
  /** True if any of the classes, a superclass or an interface of them is reloadable. */
  public static boolean existsReloadableClassHierarchy(Class<?>[] classes) {
    for (Class<?> c : classes) {
      if (c != null && (ReloaderFactory.getInstance().isReloadableClass(c)
          || existsReloadableClassHierarchy(new Class<?>[] { c.getSuperclass() })
          || existsReloadableClassHierarchy(c.getInterfaces()))) {
        return true;
      }
    }
    return false;
  }

  /** The class if the loader has already loaded it, else null; never loads it. */
  public static Class<?> getLoadedClass(ClassLoader cl, String name) {
    try {
      Method m = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
      m.setAccessible(true);
      return (Class<?>) m.invoke(cl, name);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
