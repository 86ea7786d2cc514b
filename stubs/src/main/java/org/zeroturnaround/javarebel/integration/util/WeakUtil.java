/* Stand-in for the host agent's SDK: weak wrappers, so registered listeners do not keep their targets alive. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

public class WeakUtil {
  /** Delegates while the listener lives, then does nothing. */
  public static ClassEventListener weak(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }

      public void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass, changeTypes);
        }
      }

      public int priority() {
        ClassEventListener l = ref.get();
        return l != null ? l.priority() : PRIORITY_DEFAULT;
      }
    };
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    return weak(listener);
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(listener);
    return cl -> {
      ClassLoaderDestructionListener l = ref.get();
      if (l != null) {
        l.onDestroy(cl);
      }
    };
  }

  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }
}
