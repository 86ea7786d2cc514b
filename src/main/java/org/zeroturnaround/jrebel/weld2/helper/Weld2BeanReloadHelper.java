/*
 * Static support for rebuilding Weld beans and observers after classes change. Annotated types are
 * rebuilt after clearing Weld's shared-object and reflection caches, with BackedAnnotatedType.of
 * and ObserverFactory.create called reflectively to fit differing Weld signatures. Dirty marking
 * flows from a bean to the Weld2Reloader of its manager and spreads to beans whose injection
 * points can accept the changed class. Two lazily filled caches, one for managed and one for
 * session beans, map manager, bean class and qualifiers to existing beans so a reload can reuse a
 * bean instead of registering a duplicate; cleanCache drops both.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedMethod;
import org.jboss.weld.annotated.enhanced.EnhancedAnnotatedType;
import org.jboss.weld.annotated.slim.backed.BackedAnnotatedType;
import org.jboss.weld.bean.AbstractClassBean;
import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.bean.SessionBean;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.ObserverInitializationContext;
import org.jboss.weld.event.ObserverFactory;
import org.jboss.weld.event.ObserverMethodImpl;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.resources.ClassTransformer;
import org.jboss.weld.resources.ReflectionCache;
import org.jboss.weld.resources.SharedObjectCache;
import org.jboss.weld.util.BeanMethods;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.enterprise.JrInjectionPoint;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class Weld2BeanReloadHelper {
  
  private static final Logger log = LoggerFactory.getLogger("Weld2");
  
  /**
   * Each cache keeps only those beans from the manager's raw bean collection whose class is of
   * this bean type.
   */
  private static final Cache managedBeanCache = new Cache(ManagedBean.class);
  private static final Cache sessionBeanCache = new Cache(SessionBean.class);
  
  /**
   * Read reflectively because the field name differs across Weld versions: beanSet is tried first,
   * then beans. The result is null if neither field exists.
   */
  private static final Field beanManagerImplBeans = getBeanManagerImplBeans();
  
  private static Field getBeanManagerImplBeans() {
    Field f = ReflectionUtil.getDeclaredField(BeanManagerImpl.class, "beanSet");
    if (f == null) {
      f = ReflectionUtil.getDeclaredField(BeanManagerImpl.class, "beans");
    }
    return f;
  }
  
  /**
   * Both caches are cleaned so the next type lookup reads the changed class instead of metadata
   * built from the old one.
   */
  public static void clearSharedObjectAndReflectionCaches(BeanManagerImpl beanManager) {
    SharedObjectCache soc = SharedObjectCache.instance(beanManager);
    soc.cleanup();
    ReflectionCache rc = beanManager.getServices().get(ReflectionCache.class);
    rc.cleanup();
  }
  
  public static <T> EnhancedAnnotatedType<? extends T> loadEnhancedAnnotationType(Class<T> clazz, BeanManagerImpl beanManager, String bdaId) {
    // Cleaning first is needed; otherwise of(...) could hand back the cached type built from the
    // previous class.
    clearSharedObjectAndReflectionCaches(beanManager);
    
    SharedObjectCache soc = SharedObjectCache.instance(beanManager);
    ReflectionCache rc = beanManager.getServices().get(ReflectionCache.class);
    
    BackedAnnotatedType<? extends T> weldType = getBackedAnnotatedType(clazz, soc, rc, bdaId, beanManager);
    
    ClassTransformer classTransformer = ClassTransformer.instance(beanManager);
    return classTransformer.getEnhancedAnnotatedType(weldType);
  }
  
  private static <T> BackedAnnotatedType<? extends T> getBackedAnnotatedType(Class<T> javaClass, SharedObjectCache sharedObjectCache,
                                                                             ReflectionCache reflectionCache, String bdaId, BeanManagerImpl beanManager) {
    
    // weld20 is the four-argument of(...) signature; weld21 adds a context id before the BDA id.
    Class<?>[] weld20 = new Class<?>[] { Class.class, SharedObjectCache.class, ReflectionCache.class, String.class };
    Class<?>[] weld21 = new Class<?>[] { Class.class, SharedObjectCache.class, ReflectionCache.class, String.class,
        String.class };
    
    try {
      // A NoSuchMethodException from the first lookup switches to the five-argument form. Any
      // failure finding or invoking that form is wrapped in a RuntimeException.
      final Method method = BackedAnnotatedType.class.getDeclaredMethod("of", weld20);
      
      return (BackedAnnotatedType<? extends T>) method.invoke(null, javaClass, sharedObjectCache, reflectionCache,
          bdaId);
    } catch (NoSuchMethodException e1) {
      Method method = null;
      try {
        method = BackedAnnotatedType.class.getDeclaredMethod("of", weld21);
        
        // If getContextId fails, null is passed as the context id.
        return (BackedAnnotatedType<? extends T>) method.invoke(null, javaClass, sharedObjectCache, reflectionCache,
            getContextId(beanManager), bdaId);
      } catch (Exception e2) {
        throw new RuntimeException("Weld 2.1.x BackedAnnotatedType.of(...) failed with:", e2);
      }
    } catch (InvocationTargetException e) {
      throw new RuntimeException("Weld 2.0.x BackedAnnotatedType.of(...) failed with:", e);
    } catch (IllegalAccessException e) {
      throw new RuntimeException("Weld 2.0.x BackedAnnotatedType.of(...) failed with:", e);
    }
  }
  
  private static String getContextId(BeanManagerImpl beanManager) {
    try {
      // Any failure is logged and yields null instead of aborting the type load.
      Method method = beanManager.getClass().getDeclaredMethod("getContextId");
      return (String) method.invoke(beanManager);
    } catch (Exception e) {
      log.info("getContextId() failed on bean manager " + beanManager + " with:" + e);
      return null;
    }
  }
  
  public static void markDirty(JrReloadable reloadable) {
    // Only the first call on a clean bean sets its flag and notifies the reloader; repeated calls
    // on a bean already dirty do nothing.
    if (!reloadable.jrIsDirty()) {
      reloadable.jrMarkDirty();
      
      Weld2Reloader reloader = Weld2Reloader.getInstance(reloadable.getBeanManager());
      if (reloader != null) {
        reloader.markDirty(reloadable);
      } else {
        log.warn(Weld2Reloader.class.getName() + " not found via container registry");
      }
    }
  }
  
  /**
   * A bean is marked when one of its injection points has a raw class type assignable from the
   * changed class, and either the new or the old qualifier set covers that point's qualifiers. For
   * example, a point requiring {Q1} with old qualifiers {Q1} and new ones {Q2} still matches
   * through the old set, so beans bound before a qualifier change are also marked.
   */
  public static void markInjectionPointDirty(JrReloadable changedBean, Set<Annotation> oldQualifiers) {
    BeanManagerImpl beanManager = changedBean.getBeanManager();
    Class<?> changedBeanClass = changedBean.getBeanClass();
    for (Object bean : beanManager.getBeans()) {
      if (bean instanceof JrReloadable && ReloaderFactory.getInstance().isReloadableClass(((JrReloadable) bean).getBeanClass())) {
        Set<JrInjectionPoint> injectionPoints = ((JrReloadable) bean).getInjectionPoints();
        for (JrInjectionPoint ip : injectionPoints) {
          // Parameterized and other non-Class injection types are skipped.
          if (ip.getType() instanceof Class && ((Class<?>) ip.getType()).isAssignableFrom(changedBeanClass)) {
            if (changedBean.getQualifiers().containsAll(ip.getQualifiers())
                || oldQualifiers.containsAll(ip.getQualifiers())) {
              log.info("Marking {} dirty, because it's endpoint with {} can accept {}", new Object[] { bean, ip.getType(), changedBeanClass });
              markDirty((JrReloadable) bean);
              // One matching point is enough; the rest of that bean's points are not checked.
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns only names not yet in loadedClasses, sorted by the TreeSet, and records every name
   * into loadedClasses as a side effect. For example, [B, A, B] with loaded {A} yields [B] and
   * leaves loaded as {A, B}.
   */
  public static Iterable<String> filterClasses(Iterable<String> classes, Set<String> loadedClasses) {
    final Set<String> classesSet = new TreeSet<String>();
    for (String className : classes) {
      if (!loadedClasses.contains(className)) {
        classesSet.add(className);
      }
      loadedClasses.add(className);
    }
    if (!classesSet.isEmpty()) {
      log.info("Loading new bean classes : " + Arrays.asList(classesSet.toArray()));
    }
    
    // The Iterable wraps the same set, so each iteration starts again over the filtered names.
    return new Iterable<String>() {
      
      public Iterator<String> iterator() {
        return classesSet.iterator();
      }
    };
  }
  
  @SuppressWarnings("rawtypes")
  private static Collection<Object> getBeans(BeanManagerImpl beanManager) {
    try {
      // Reads the reflected bean field, not getBeans(). Reflective failures become unchecked
      // exceptions.
      return (Collection) beanManagerImplBeans.get(beanManager);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public static void cleanCache() {
    sessionBeanCache.clear();
    managedBeanCache.clear();
  }
  
  public static ManagedBean<?> findMatchingExistingManagedBean(Class<?> beanClass, Set<Annotation> qualifiers,
                                                               BeanManagerImpl beanManager) {
    // The first use for a manager builds its map from the current beans. Later calls see that
    // snapshot until cleanCache.
    Map<Class<?>, Map<Set<Annotation>, Object>> cache = managedBeanCache.cacheLookup(beanManager);
    Map<Set<Annotation>, Object> beans = cache.get(beanClass);
    if (beans == null) {
      return null;
    }
    for (Map.Entry<Set<Annotation>, Object> entry : beans.entrySet()) {
      // Qualifier sets must be equal, not merely overlapping.
      if (qualifiers.equals(entry.getKey())) {
        ManagedBean<?> bean = (ManagedBean<?>) entry.getValue();
        log
            .info(
                "Preventing creation of a new managed bean in order to avoid potential AmbiguousResolutionException. Existing bean ID: {}",
                bean.getId());
        return bean;
      }
    }
    return null;
  }
  
  public static SessionBean<?> findMatchingExistingSessionBean(Class<?> beanClass, Set<Annotation> qualifiers,
                                                               BeanManagerImpl beanManager) {
    Map<Class<?>, Map<Set<Annotation>, Object>> cache = sessionBeanCache.cacheLookup(beanManager);
    Map<Set<Annotation>, Object> beans = cache.get(beanClass);
    if (beans == null) {
      return null;
    }
    for (Map.Entry<Set<Annotation>, Object> entry : beans.entrySet()) {
      if (qualifiers.equals(entry.getKey())) {
        SessionBean<?> bean = (SessionBean<?>) entry.getValue();
        log
            .info(
                "Preventing creation of a new session bean in order to avoid potential AmbiguousResolutionException. Existing bean ID: {}",
                ((JrReloadable) bean).getId());
        return bean;
      }
    }
    return null;
  }
  
  public static void recreateObservers(String className, BeanManagerImpl beanManager) throws ClassNotFoundException {
    // The class is loaded without initialization through the thread context class loader, which
    // must be able to see it.
    Class<?> beanType = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
    recreateObservers(Arrays.asList(beanType), beanManager);
  }
  
  public static void recreateObservers(Collection<Class<?>> reloadedBeanClasses, BeanManagerImpl beanManager)
      throws ClassNotFoundException {
    for (Class<?> clazz : reloadedBeanClasses) {
      recreateObservers(beanManager, clazz);
    }
    // Cleared once after all classes are processed, so the notifier does not keep serving results
    // computed before the observers changed.
    beanManager.getGlobalStrictObserverNotifier().clear();
  }
  
  private static void recreateObservers(BeanManagerImpl beanManager, Class<?> beanType) {
    // Every bean of the type is visited, but only class beans get their observers removed and
    // rebuilt.
    Set beans = beanManager.getBeans(beanType);
    for (Object bean : beans) {
      if (bean instanceof AbstractClassBean) {
        // remove all old observer methods which are having the same declaring bean
        for (Object observerMethod : beanManager.getObservers()) {
          if (observerMethod instanceof ObserverMethodImpl) {
            if (bean.equals(((ObserverMethodImpl) observerMethod).getDeclaringBean())) {
              beanManager.getObservers().remove(observerMethod);
            }
          }
        }
        // Disabled beans lose their old observers and get none back.
        if (((JrBeanManagerImpl) beanManager).isBeanEnabled(bean)) {
          // The bean's own BDA id is reused so the rebuilt type belongs to the same bean archive.
          EnhancedAnnotatedType<?> enhanchedType = loadEnhancedAnnotationType(beanType, beanManager,
              ((AbstractClassBean<?>) bean).getAnnotated().getIdentifier().getBdaId());
          Collection<? extends EnhancedAnnotatedMethod<?, ?>> methods = BeanMethods.getObserverMethods(enhanchedType);
          for (EnhancedAnnotatedMethod method : methods) {
            try {
              ObserverMethodImpl observer = createObserverMethod(method, (AbstractClassBean<?>) bean,
                  beanManager);
              ((JrBeanManagerImpl) beanManager).jrAddObserver(ObserverInitializationContext.of(observer, method));
            } catch (Exception e) {
              // A failure for one method is logged, and the remaining methods still get observers.
              log.error("Unable to recreate observer for method " + method, e);
            }
          }
        }
      }
    }
  }
  
  private static ObserverMethodImpl createObserverMethod(EnhancedAnnotatedMethod method, AbstractClassBean bean,
                                                         BeanManagerImpl beanManager) throws Exception {
    try {
      
      // try the three-argument signature first, then the one with an extra boolean flag
      Method create = ObserverFactory.class.getDeclaredMethod("create", EnhancedAnnotatedMethod.class, RIBean.class,
          BeanManagerImpl.class);
      return (ObserverMethodImpl) create.invoke(null, method, bean, beanManager);
    } catch (NoSuchMethodException e) {
      // if it would not exist, it would throw the NoSuchMethodException up
      Method create = ObserverFactory.class.getDeclaredMethod("create", EnhancedAnnotatedMethod.class, RIBean.class,
          BeanManagerImpl.class, boolean.class);
      return (ObserverMethodImpl) create.invoke(null, method, bean, beanManager, false);
    }
    
  }
  
  /**
   * Entries are keyed by bean manager, filled lazily per manager and dropped all at once by clear.
   * Both methods synchronize on the instance.
   */
  private static class Cache {
    
    private final Class<?> type;
    
    // bean manager / bean class / qualifiers -> bean
    private final Map<Object, Map<Class<?>, Map<Set<Annotation>, Object>>> beanLookupCache = new HashMap<Object, Map<Class<?>, Map<Set<Annotation>, Object>>>();
    
    protected Cache(Class<?> beanType) {
      this.type = beanType;
    }
    
    public synchronized Map<Class<?>, Map<Set<Annotation>, Object>> cacheLookup(BeanManagerImpl beanManager) {
      Map<Class<?>, Map<Set<Annotation>, Object>> result = beanLookupCache.get(beanManager);
      if (result == null) {
        // The initial capacity is a quarter of the manager's bean count; for example, 400 beans
        // give 100.
        result = new HashMap<Class<?>, Map<Set<Annotation>, Object>>(beanManager.getBeans().size() / 4);
        beanLookupCache.put(beanManager, result);
        for (Object bean : getBeans(beanManager)) {
          // Keeps beans whose runtime class is the cache's type or a subtype; the cast needs each
          // such bean to implement JrReloadable.
          if (type.isAssignableFrom(bean.getClass())) {
            JrReloadable existingBean = (JrReloadable) bean;
            // Beans of one class are kept by qualifier set; a later bean with the same qualifiers
            // replaces the earlier one.
            Map<Set<Annotation>, Object> beansByQualifiers = result.get(existingBean.getBeanClass());
            if (beansByQualifiers == null) {
              beansByQualifiers = new HashMap<Set<Annotation>, Object>(2);
              result.put(existingBean.getBeanClass(), beansByQualifiers);
            }
            beansByQualifiers.put(existingBean.getQualifiers(), existingBean);
          }
        }
      }
      return result;
    }
    
    public synchronized void clear() {
      beanLookupCache.clear();
    }
    
  }
}
