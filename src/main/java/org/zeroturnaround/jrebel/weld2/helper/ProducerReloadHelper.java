/*
 * Tracks weakly held default instantiators per reloadable class and, after a reload, reinitializes
 * those of managed beans whose parameters were resolved to producer methods of changed beans.
 * registerDefaultInstantiator fills a shared map guarded by its own monitor.
 * reloadDefaultInstantiatorsOfBeansThatAreAffected walks every bean of the manager and uses the
 * cached producer bean of each parameter injection point to find the declaring classes. It then
 * reloads matching instantiators once each, and finally cleans every producer method declared by a
 * changed bean out of the bean store.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jboss.weld.bean.AbstractClassBean;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.ProducerMethod;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.core.weld.JrDefaultInstantiator;
import org.zeroturnaround.jrebel.core.weld.JrParameterInjectionPointImpl;
import org.zeroturnaround.jrebel.core.weld.JrRIBean;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class ProducerReloadHelper {
  
  /**
   * Keyed by bean class. Weak references let instantiators be collected without unregistering, so
   * an entry can yield null and is skipped on reload. The lists are copy-on-write, so iteration
   * needs no lock while registration may still add to them.
   */
  private final Map<Class<?>, List<WeakReference<JrDefaultInstantiator>>> defaultInstantiators = new HashMap<Class<?>, List<WeakReference<JrDefaultInstantiator>>>();
  
  public void registerDefaultInstantiator(Class<?> type, JrDefaultInstantiator instantiator) {
    // Non-reloadable classes are never recorded, so their instantiators are never reloaded here.
    if (!ReloaderFactory.getInstance().isReloadableClass(type)) {
      return;
    }
    List<WeakReference<JrDefaultInstantiator>> list;
    // Only the get-or-create of the list is synchronized; the add runs outside the lock because
    // the list itself is concurrent.
    synchronized (defaultInstantiators) {
      list = defaultInstantiators.get(type);
      if (list == null) {
        list = new CopyOnWriteArrayList<WeakReference<JrDefaultInstantiator>>();
        defaultInstantiators.put(type, list);
      }
    }
    list.add(new WeakReference<JrDefaultInstantiator>(instantiator));
  }
  
  public void reloadDefaultInstantiatorsOfBeansThatAreAffected(JrBeanManagerImpl beanManager, List<JrReloadable> changedBeans) {
    Set<Class<?>> dirtyBeanClasses = Weld2Reloader.getBeanClasses(changedBeans);
    for (Object bean : beanManager.getBeans()) {
      if (bean instanceof ManagedBean) {
        // Collecting the classes also clears each cached producer bean from the bean store as a
        // side effect.
        Set<Class<?>> classes = getProducerInjectionPointDeclaringClasses((ManagedBean<?>) bean);
        if (classes.isEmpty()) {
          continue;
        }
        // Kept per bean, so an instantiator reached through several dirty producer classes reloads
        // once. For example, classes {A, B} both dirty with one live instantiator give one
        // jrReload.
        Set<JrDefaultInstantiator> reloaded = new HashSet<JrDefaultInstantiator>();
        for (Class<?> klass : classes) {
          if (dirtyBeanClasses.contains(klass)) {
            List<WeakReference<JrDefaultInstantiator>> list;
            synchronized (defaultInstantiators) {
              // The lookup is by the consuming bean's own class, not by the dirty producer class.
              list = defaultInstantiators.get(((JrReloadable) bean).getBeanClass());
            }
            if (list != null) {
              for (WeakReference<JrDefaultInstantiator> instantiatorRef : list) {
                JrDefaultInstantiator instantiator = instantiatorRef.get();
                if (instantiator != null && reloaded.add(instantiator)) {
                  instantiator.jrReload();
                  ((JrRIBean<?>) bean).jrCleanupFromBeanStore();
                }
              }
            }
          }
        }
      }
    }
    // Runs after the instantiator pass and covers producer methods whose declaring bean is in the
    // changed list, even when no managed bean consumes them.
    Set<?> dirtyProducerMethods = getDirtyProducerMethods(beanManager, changedBeans);
    for (Object producerMethod : dirtyProducerMethods) {
      ((JrRIBean<?>) producerMethod).jrCleanupFromBeanStore();
    }
  }
  
  /**
   * Only parameter injection points with a cached ProducerMethod count; any other point adds
   * nothing, so an empty set makes the caller skip the bean.
   */
  private Set<Class<?>> getProducerInjectionPointDeclaringClasses(ManagedBean<?> bean) {
    Set<Class<?>> results = new HashSet<Class<?>>();
    Set<?> injectionPoints = bean.getInjectionPoints();
    for (Object injectionPoint : injectionPoints) {
      if (injectionPoint instanceof JrParameterInjectionPointImpl) {
        Object cached = ((JrParameterInjectionPointImpl) injectionPoint).jrGetCachedBean();
        if (cached instanceof ProducerMethod) {
          ((JrRIBean<?>) cached).jrCleanupFromBeanStore();
          results.add(((ProducerMethod) cached).getDeclaringBean().getBeanClass());
        }
      }
    }
    return results;
  }
  
  private Set<Object> getDirtyProducerMethods(JrBeanManagerImpl beanManager, List<JrReloadable> beansToCheck) {
    Set<Object> dirtyProducerMethods = new HashSet<Object>();
    for (Object bean : beanManager.getBeans()) {
      if (bean instanceof ProducerMethod) {
        AbstractClassBean<?> declaringBean = ((ProducerMethod<?, ?>) bean).getDeclaringBean();
        // Membership uses the list's equals on the declaring bean object itself.
        if (declaringBean instanceof JrReloadable && beansToCheck.contains(declaringBean)) {
          dirtyProducerMethods.add(bean);
        }
      }
    }
    return dirtyProducerMethods;
  }
  
}
