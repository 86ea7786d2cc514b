/* Stand-in for the host agent's SDK: defines generated classes that the host can later redefine. */
package org.zeroturnaround.javarebel.util;

import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class RefreshableBytecodeResource {
  private static final Map<Class<?>, RefreshableBytecodeFactory> DEFINED = new WeakHashMap<Class<?>, RefreshableBytecodeFactory>();

  /** Defines the class in cl and remembers its factory. */
  public static Class<?> defineClass(RefreshableBytecodeFactory factory, ClassLoader cl, String name, byte[] bytes, ProtectionDomain pd) throws Exception {
    Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
    define.setAccessible(true);
    Class<?> klass = (Class<?>) define.invoke(cl, name, bytes, 0, bytes.length, pd);
    synchronized (DEFINED) {
      DEFINED.put(klass, factory);
    }
    return klass;
  }

  /** Each class defined here, with the factory to ask for its new bytes. */
  public static Map<Class<?>, RefreshableBytecodeFactory> getDefinedClasses() {
    synchronized (DEFINED) {
      return new HashMap<Class<?>, RefreshableBytecodeFactory>(DEFINED);
    }
  }
}
