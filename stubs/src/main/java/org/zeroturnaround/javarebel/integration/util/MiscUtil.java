/* Stand-in for the host agent's SDK: small helpers. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;

public class MiscUtil {
  /** Class name and identity hash, as Object.toString would give without an override. */
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  /** Returns the previous context loader. */
  public static ClassLoader setContextClassLoader(ClassLoader cl) {
    ClassLoader previous = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(cl);
    return previous;
  }

  public static Class<?>[] add(Class<?>[] array, Class<?> element) {
    Class<?>[] result = Arrays.copyOf(array, array.length + 1);
    result[array.length] = element;
    return result;
  }
}
