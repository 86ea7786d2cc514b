/*
 * Defines Weld proxy classes so they can be reloaded, and hands back rewritten proxy bytes when a
 * proxy class of that name already exists. defineReloadable either defines a new class through
 * RefreshableBytecodeResource or, for an already loaded proxy, stores the incoming bytes in a
 * per-loader, per-name Cache. captureBytes later returns those stored bytes, or generates fresh
 * ones from the factory while holding that entry's monitor.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeResource;

public class ProxyClassReloader {
  
  private static final Logger log = LoggerFactory.getLogger("Weld2");
  
  /**
   * Weak identity keys let entries go away with their class loaders. The inner maps are keyed by
   * proxy class name and guarded by the outer map's monitor in getLock.
   */
  private static final Map<ClassLoader, Map<String, Cache>> cache = new WeakIdentityHashMap<ClassLoader, Map<String, Cache>>();
  
  public static Class<?> defineReloadable(JrProxyFactory factory, String name, byte[] code, ProtectionDomain pd) {
    // Returns null when no class the proxy depends on is reloadable, leaving the definition to the
    // caller.
    if (!ReloaderUtil.existsReloadableClassHierarchy(factory.jrFindDependentClasses())) {
      return null;
    }
    
    ClassLoader cl = factory.getClassloader();
    Class<?> proxyClass = ReloaderUtil.getLoadedClass(cl, name);
    if (proxyClass != null) {
      if (log.isTraceEnabled()) {
        log.trace("re-define in {} for {} in {}", new Object[] { MiscUtil.identityToString(factory), proxyClass.getName(),
            MiscUtil.identityToString(cl), new RuntimeException() });
      }
      
      // For the EJB enterprise proxy factory the bytes are not stored, so captureBytes regenerates
      // them instead.
      if ("org.jboss.weld.module.ejb.EnterpriseProxyFactory".equals(factory.getClass().getName())) {
        log.info("skip remember bytes from {} for {}", factory.getClass().getName(), proxyClass.getName());
      } else {
        log.info("remember bytes instead of re-define {} in {}", proxyClass.getName(), MiscUtil.identityToString(cl));
        getLock(cl, name).newBytes = code;
      }
      
      // The loaded class is returned unchanged; only the stored bytes record the new definition.
      return proxyClass;
    }
    try {
      return RefreshableBytecodeResource.defineClass(factory, cl, name, code, pd);
    } catch (Exception e) {
      log.warn("failed to define reloadable proxy {}", name, e);
      return null;
    }
  }
  
  /**
   * Get-or-create, so every caller for the same loader and name shares one entry, and that entry's
   * monitor serializes proxy generation in captureBytes.
   */
  public static Cache getLock(ClassLoader cl, String name) {
    synchronized (cache) {
      Map<String, Cache> forLoader = cache.get(cl);
      if (forLoader == null) {
        forLoader = new HashMap<String, Cache>();
        cache.put(cl, forLoader);
      }
      Cache lock = forLoader.get(name);
      if (lock == null) {
        lock = new Cache();
        forLoader.put(name, lock);
      }
      return lock;
    }
  }
  
  public static byte[] captureBytes(JrProxyFactory factory, String proxyClassName) {
    Cache cache = getLock(factory.getClassloader(), proxyClassName);
    
    // Nothing here clears newBytes, so once set, later captures keep returning these bytes.
    if (cache.newBytes != null) {
      log.info("Found bytes provided by re-define {} in {}", proxyClassName, MiscUtil.identityToString(factory.getClassloader()));
      return cache.newBytes;
    }
    try {
      synchronized (cache) {
        return factory.jrCreateProxy(proxyClassName);
      }
    } catch (Exception e) {
      // Checked failures from proxy generation are wrapped with the proxy name so callers need not
      // declare them.
      throw new RuntimeException("Bytes failed for " + proxyClassName + ": " + e.getMessage(), e);
    }
  }
  
  private static class Cache {
    byte[] newBytes;
  }
}
