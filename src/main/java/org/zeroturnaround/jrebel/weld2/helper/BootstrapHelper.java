/*
 * Drives a hot rescan of a Weld deployment and reloads beans affected by the changes. rescan
 * enters the invocation context captured at construction, then walks every bean deployment archive
 * recursively. Each archive that needs it is rescanned and yields a change set. For each change
 * set, the deployer environment is told about it, beans.xml and EJBs are updated, resolver caches
 * are cleared, annotated types are reloaded, and classes and types are recreated. A single
 * jrDeployBeans call then follows. A second pass per change collects beans touched by interceptor,
 * decorator or class changes, reloads and reinjects them, recreates observers, and clears the
 * change from the environment.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.annotated.slim.SlimAnnotatedType;
import org.jboss.weld.bootstrap.BeanDeployer;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanDeployerEnvironment;
import org.jboss.weld.bootstrap.JrBeanDeployment;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.JrWeldBootstrap;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;
import org.jboss.weld.interceptor.spi.model.InterceptionModel;
import org.jboss.weld.manager.BeanManagerImpl;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.core.weld.glassfish.GlassfishUtil;

public class BootstrapHelper {

  private static Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * Static, so each unsupported archive class name is warned about only once for the life of this
   * class, across every helper instance.
   */
  private static final Set<String> unspportedBDAClassNames = new HashSet<String>(1);
  private final JrWeldBootstrap bootstrap;
  /**
   * Held weakly, so the helper does not keep the loader reachable; getClassLoader returns null
   * once it has been collected.
   */
  private final WeakReference<ClassLoader> contextClassLoader;
  private final Object bootComponentInvocation;
  private final Object bootAppEnvironment;

  /**
   * Both the class loader and the invocation context are taken from the thread that constructs the
   * helper, and rescan later re-enters that same context.
   */
  public BootstrapHelper(JrWeldBootstrap bootstrap) {
    this.bootstrap = bootstrap;
    this.contextClassLoader = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
    this.bootComponentInvocation = GlassfishUtil.getCurrentContext();
    this.bootAppEnvironment = GlassfishUtil.peekCurrentAppEnvironment();
  }

  /**
   * Looks up only the top-level archives of the deployment; nested archives are not included. An
   * archive missing from the map yields a null entry in the list.
   */
  public List<BeanDeployment> getBeanDeployments() {
    List<BeanDeployment> result = new ArrayList<BeanDeployment>();
    for (BeanDeploymentArchive archive : getBeanDeploymentArchives(bootstrap.jrGetDeployment())) {
      result.add(bootstrap.jrGetBdMap().get(archive));
    }
    return result;
  }

  public ClassLoader getClassLoader() {
    return contextClassLoader.get();
  }

  /**
   * The context is exited in finally, so it is left even when the rescan throws.
   */
  public void rescan() throws ReflectiveOperationException {
    GlassfishUtil.enterBootInvocationContext(bootComponentInvocation, bootAppEnvironment);
    try {
      rescanUnderBootInvocationContext();
    } finally {
      GlassfishUtil.exitBootInvocationContext(bootComponentInvocation, bootAppEnvironment);
    }
  }

  private void rescanUnderBootInvocationContext() throws ReflectiveOperationException {
    Deployment deployment = bootstrap.jrGetDeployment();
    Map<BeanDeploymentArchive, BeanDeployment> bdMap = bootstrap.jrGetBdMap();
    if (log.isTraceEnabled()) {
      log.trace("Starting jrRescan with bootstrap {} and deployment {}", bootstrap, deploymentToString(deployment));
    }
    // Collecting changes also runs jrRescan and rescanFinished on each changed archive, so archive
    // bean classes are already refreshed before any deployment below is touched.
    Set<BeanDeploymentArchiveChanges> changes = collectBDAChanges(deployment);

    if (!changes.isEmpty()) {

      for (BeanDeploymentArchiveChanges change : changes) {
        log.info("Changed BDA: {}", change);
        // Each changed archive needs an entry in bdMap; otherwise the next line throws
        // NullPointerException.
        BeanDeployment beanDeployment = bdMap.get(change.getBeanDeploymentArchive());
        BeanManagerImpl beanManager = beanDeployment.getBeanManager();

        // Publishing the change on the deployer environment first lets the deployer steps below
        // see it. The second loop resets it to null.
        if (beanDeployment instanceof JrBeanDeployment) {
          ((JrBeanDeployerEnvironment) beanDeployment.getBeanDeployer().getEnvironment()).setBeanDeploymentArchiveChanges(change);
          StopWatch sw = log.createStopWatch("BootstrapHelper#scanResources");
          try {
            if (change.isBeansXmlChanged()) {
              ((JrBeanDeployment) beanDeployment).jrUpdateBeansXml();
            }

            ((JrBeanDeployment) beanDeployment).jrUpdateEjbs();

              // Resolver caches are cleared before the changed types are reloaded, so later
              // resolution is not served from results computed for the old classes.
              if (beanManager instanceof JrBeanManagerImpl) {
                JrBeanManagerImpl jrBeanManagerImpl = (JrBeanManagerImpl) beanManager;
                jrBeanManagerImpl.jrClearResolverCaches();
              }

              for (Class<?> clazz : change.getAllClasses()) {
                Weld2BeanReloadHelper.loadEnhancedAnnotationType(clazz, beanManager, change.getBeanDeploymentArchive().getId());
              }

            beanDeployment.createClasses();
            beanDeployment.createTypes();
            // deploySpecialized is re-run only when the beans.xml interceptor or decorator lists
            // changed.
            if (change.isXMLInterceptorsChanged() || change.isXMLDecoratorsChanged()) {
              // deploySpecialized is protected in Weld; AbstractBeanDeployerCBP makes it public.
              BeanDeployer.class.getMethod("deploySpecialized").invoke(beanDeployment.getBeanDeployer());
            }

          } finally {
            sw.stop();
          }
        } else {
          // Logs the whole deployment rather than the archive, and moves on to the next change.
          log.warn("Could not reload BeanDeployment {}", deployment);
        }
      }

      StopWatch sw = log.createStopWatch("BootstrapHelper#DeployBeans");
      try {
        // Beans are deployed once, after every changed archive has been prepared, rather than once
        // per archive.
        bootstrap.jrDeployBeans();
      } finally {
        sw.stop();
      }

      // This second pass depends on the beans that jrDeployBeans just deployed.
      for (BeanDeploymentArchiveChanges change : changes) {
        BeanManagerImpl manager = bdMap.get(change.getBeanDeploymentArchive()).getBeanManager();
        Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
        sw = log.createStopWatch("BootstrapHelper#collectAffectedBeans");
        try {
          if (change.isXMLInterceptorsChanged()) {
            log.info("Removed interceptors {}", change.getRemovedInterceptors());
            log.info("Added interceptors {}", change.getAddedInterceptors());
            affectedBeans.addAll(getBeansAffectedByInterceptorChanges(manager, change));
          }

          if (change.isXMLDecoratorsChanged()) {
            log.info("Removed decorators {}", change.getRemovedDecorators());
            log.info("Added decorators {}", change.getAddedDecorators());
            affectedBeans.addAll(getBeansAffectedByDecoratorChanges(manager, change));
          }
          // Beans whose class changed and which already have interceptors are added even without
          // beans.xml changes. The set ensures each bean is reloaded only once.
          affectedBeans.addAll(getChangedBeansWithInterceptors(manager, change));
          sw.stop();

          sw = log.createStopWatch("BootstrapHelper#jrReload");
          // All reloads complete before any reinjection starts.
          for (JrReloadable jrReloadable : affectedBeans) {
            jrReloadable.jrReload();
          }
          sw.stop();
          sw = log.createStopWatch("BootstrapHelper#jrReinject");
          for (JrReloadable jrReloadable : affectedBeans) {
            jrReloadable.jrReinject();
          }
        } finally {
          sw.stop();
        }

        // Only getChangedClasses is passed here, not the larger getAllClasses set used for type
        // reloading.
        if (!change.getChangedClasses().isEmpty()) {
          Weld2BeanReloadHelper.recreateObservers(change.getChangedClasses(), bdMap.get(change.getBeanDeploymentArchive()).getBeanManager());
        }


        // Clearing the change means later deployer work outside a rescan does not see a stale
        // change set.
        BeanDeployment beanDeployment = bdMap.get(change.getBeanDeploymentArchive());
        if (beanDeployment instanceof JrBeanDeployment) {
          ((JrBeanDeployerEnvironment) beanDeployment.getBeanDeployer().getEnvironment()).setBeanDeploymentArchiveChanges(null);
        }
      }
    }
  }


  /**
   * endInitialization throws AbstractMethodError when the bootstrap class lacks an implementation.
   * That error is swallowed, and finally still stops the watch.
   */
  public void cleanupAfterReload() {
    StopWatch sw = log.createStopWatch("BootstrapHelper#cleanup");
    try {
      bootstrap.endInitialization();
    } catch (AbstractMethodError e) {
      // endInitialization is not implemented by this bootstrap
      return;
    } finally {
      sw.stop();
    }

  }

  private String deploymentToString(Deployment deployment) {
    StringBuilder builder = new StringBuilder("[");
    for (BeanDeploymentArchive bda : getBeanDeploymentArchives(deployment)) {
      builder.append(bda.getId()).append(", ");
    }
    // For archives a and b, the builder holds "[a, b, " and is trimmed to "[a, b]". With no
    // archives, the length is 1 and the result is "[]".
    if (builder.length() > 1) {
      builder.setLength(builder.length() - 2);
    }
    builder.append(']');
    return builder.toString();
  }

  /**
   * Casts the manager to JrBeanManagerImpl, so any other manager type throws ClassCastException.
   */
  private Collection<JrReloadable> getChangedBeansWithInterceptors(BeanManagerImpl manager, BeanDeploymentArchiveChanges change) {
    Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
    JrBeanManagerImpl jrManager = (JrBeanManagerImpl) manager;
    for (Object bean : manager.getBeans()) {
      if (bean instanceof JrReloadable) {
        // The interceptor model registry entry for the class is cleared so that the model is
        // rebuilt on reload.
        if (change.getChangedClasses().contains(((JrReloadable) bean).getBeanClass()) && hasInterceptors(manager, (JrReloadable) bean)) {
          jrManager.jrClearInterceptorModelRegistry(((JrReloadable) bean).getBeanClass());
          affectedBeans.add((JrReloadable) bean);
        }
      }
    }
    return affectedBeans;
  }

  /**
   * Tries the registry first with the slim annotated type of the current class, then with the
   * class itself. Returns false when neither lookup finds a model or the model has no
   * interceptors.
   */
  private boolean hasInterceptors(BeanManagerImpl manager, JrReloadable bean) {
    SlimAnnotatedType<?> type = manager.createEnhancedAnnotatedType(bean.getBeanClass()).slim();
    InterceptionModel model = manager.getInterceptorModelRegistry().get(type);
    if (model == null) {
      model = manager.getInterceptorModelRegistry().get(bean.getBeanClass());
    }
    return model != null && !model.getAllInterceptors().isEmpty();
  }

  private Set<JrReloadable> getBeansAffectedByDecoratorChanges(BeanManagerImpl manager, BeanDeploymentArchiveChanges change) {
    Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();

    Set<String> removedDecoratorsClassNames = change.getRemovedDecorators();
    boolean isDecoratorsAdded = !change.getAddedDecorators().isEmpty();
    JrBeanManagerImpl jrBeanManager = (JrBeanManagerImpl) manager;

    // If any decorator was added, every JrReloadable bean counts as affected. Otherwise only beans
    // registered under a removed decorator name count. With nothing added or removed, the result
    // is empty.
    if (!isDecoratorsAdded) {
      for (String className : removedDecoratorsClassNames) {
        // Each removed name must map to a set; the beans are matched by bean object here, whereas
        // the interceptor variant matches by bean class.
        Set<Object> beans = (Set) jrBeanManager.getBeansByDecoratorClass().get(className);
        for (Object bean : manager.getBeans()) {
          if (bean instanceof JrReloadable) {
            if (beans.contains(bean)) {
              affectedBeans.add((JrReloadable) bean);
            }
          }
        }
      }
    } else {
      //TODO: optimize plz
      for (Object bean : manager.getBeans()) {
        if (bean instanceof JrReloadable) {
          affectedBeans.add((JrReloadable) bean);
        }
      }
    }
    return affectedBeans;
  }

  private Set<JrReloadable> getBeansAffectedByInterceptorChanges(BeanManagerImpl manager, BeanDeploymentArchiveChanges change) {
    Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();

    Set<String> removedInterceptorClassNames = change.getRemovedInterceptors();
    boolean isInterceptorsAdded = !change.getAddedInterceptors().isEmpty();
    JrBeanManagerImpl jrBeanManager = (JrBeanManagerImpl) manager;
    // Same rule as for decorators. In addition, each affected bean's interceptor model registry
    // entry is cleared.
    if (!isInterceptorsAdded) {
      for (String className : removedInterceptorClassNames) {
        Set<Class<?>> beans = jrBeanManager.getBeansByInterceptorClassName().get(className);
        for (Object bean : manager.getBeans()) {
          if (bean instanceof JrReloadable) {
            if (beans.contains(((JrReloadable) bean).getBeanClass())) {
              jrBeanManager.jrClearInterceptorModelRegistry(((JrReloadable) bean).getBeanClass());
              affectedBeans.add((JrReloadable) bean);
            }
          }
        }
      }
    } else {
      //TODO: optimize plz
      for (Object bean : manager.getBeans()) {
        if (bean instanceof JrReloadable) {
          jrBeanManager.jrClearInterceptorModelRegistry(((JrReloadable) bean).getBeanClass());
          affectedBeans.add((JrReloadable) bean);
        }
      }
    }
    return affectedBeans;
  }

  private Set<BeanDeploymentArchiveChanges> collectBDAChanges(Deployment deployment) {
    StopWatch sw = log.createStopWatch("BootstrapHelper#collectBDAChanges");
    try {
      Set<BeanDeploymentArchiveChanges> changes = new HashSet<BeanDeploymentArchiveChanges>();
      // A fresh processed set for each collection means an archive reachable from several parents
      // is scanned once per rescan, and cyclic references terminate.
      scanArchives(getBeanDeploymentArchives(deployment), new HashSet<JrBeanDeploymentArchive>(), changes);
      return changes;
    } finally {
      sw.stop();
    }
  }

  /**
   * Depth-first: each parent is scanned before its nested archives.
   */
  private void scanArchives(BeanDeploymentArchive[] archives,
      Set<JrBeanDeploymentArchive> processedBdas, Set<BeanDeploymentArchiveChanges> neededRescanning) {
    for (BeanDeploymentArchive deploymentArchive : archives) {
      if (deploymentArchive instanceof JrBeanDeploymentArchive) {
        JrBeanDeploymentArchive jrBeanDeploymentArchive = (JrBeanDeploymentArchive) deploymentArchive;
        if (processedBdas.add(jrBeanDeploymentArchive)) {
          scan(jrBeanDeploymentArchive, neededRescanning);
          scanArchives(deploymentArchive.getBeanDeploymentArchives().toArray(new BeanDeploymentArchive[0]), processedBdas, neededRescanning);
        }
      } else {
        // Archives of other types are skipped, and their nested archives are not visited.
        if (unspportedBDAClassNames.add(deploymentArchive.getClass().getName())) {
          log.warn("Deployment archive does not support rescanning: {}", deploymentArchive.getClass().getName());
        }
      }
    }
  }

  private void scan(JrBeanDeploymentArchive jrParentBda,
      Set<BeanDeploymentArchiveChanges> neededRescanning) {
    if (jrParentBda.jrIsRescannable()) {
      // A rescan is triggered when the classpath manager asks for one or the beans.xml monitor
      // reports a modification. With a null monitor, only the classpath check applies.
      if(jrParentBda.isRescanNeeded() || (jrParentBda.jrGetBeansXmlMonitor() != null && jrParentBda.jrGetBeansXmlMonitor().isBeansXmlModified())){
        jrParentBda.jrRescan();
        BeanDeploymentArchiveChanges changes = jrParentBda.getChanges();
        // Changes are read before rescanFinished, because rescanFinished resets the classpath
        // manager and clears the helper's dirty state.
        jrParentBda.rescanFinished();
        // Empty change sets are dropped, so a rescan that found nothing leaves the collected set
        // empty and rescan skips all reload work.
        if (!changes.isEmpty()) {
          neededRescanning.add(changes);
        }
      }
    }
  }


  /**
   * Copies to an array, so callers iterate a snapshot rather than the deployment's collection.
   */
  private static BeanDeploymentArchive[] getBeanDeploymentArchives(Deployment deployment) {
    return deployment.getBeanDeploymentArchives().toArray(new BeanDeploymentArchive[0]);
  }


  @Override
  public String toString() {
    return "BootstrapHelper for " + bootstrap;
  }
}
