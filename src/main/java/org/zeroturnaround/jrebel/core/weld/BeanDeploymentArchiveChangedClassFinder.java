package org.zeroturnaround.jrebel.core.weld;

import java.util.Set;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Records the classes the host reloads, so that a rescan can report the known classes of an archive
 * that changed since that archive's last rescan.
 */
public class BeanDeploymentArchiveChangedClassFinder {

  // held weakly, so a recorded class does not keep its loader alive
  private static final Set<Class<?>> reloadedClasses = WeakUtil.createWeakHashSet();

  private static boolean initialized;

  public static synchronized void init() {
    if (initialized) {
      return;
    }
    initialized = true;
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        if (eventType == ClassEventListener.EVENT_RELOADED) {
          synchronized (reloadedClasses) {
            reloadedClasses.add(klass);
          }
        }
      }

      public int priority() {
        return ClassEventListener.PRIORITY_DEFAULT;
      }
    });
  }

  /**
   * The record of klass is cleared when it is reported, so each reload is reported by one rescan.
   */
  public static void markChangedIfReloaded(Set<Class<?>> changed, Class<?> klass) {
    synchronized (reloadedClasses) {
      if (reloadedClasses.remove(klass)) {
        changed.add(klass);
      }
    }
  }
}
