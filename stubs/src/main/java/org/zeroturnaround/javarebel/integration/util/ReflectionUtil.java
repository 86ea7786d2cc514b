/* Stand-in for the host agent's SDK: reflection helpers. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;

public class ReflectionUtil {
  /** The field the class declares, made accessible, or null. */
  public static Field getDeclaredField(Class<?> klass, String name) {
    try {
      Field f = klass.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      return null;
    }
  }
}
