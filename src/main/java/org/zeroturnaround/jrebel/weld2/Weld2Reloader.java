/*
 * Keeps a Weld 2 CDI container in step with reloaded classes by registering itself as a Weld
 * service on a bean manager and hooking into request handling. Request listeners run a rescan of
 * bean archives through the bootstrap helper (no more than once per request, and only after the
 * check interval has passed). They then reload, reset and re-inject any beans queued by markDirty.
 * Queued beans and classes are shared across threads under their own monitors. Per-thread flags
 * track whether a rescan is still due in this request and whether container events should fire.
 */
package org.zeroturnaround.jrebel.weld2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bean.ManagedBean;
import org.jboss.weld.bean.RIBean;
import org.jboss.weld.bootstrap.BeanDeployer;
import org.jboss.weld.bootstrap.BeanDeployment;
import org.jboss.weld.bootstrap.JrBeanManagerImpl;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.manager.api.WeldManager;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.RequestListenerUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;
import org.zeroturnaround.javarebel.service.ServiceRequestListenerAdapter;
import org.zeroturnaround.javarebel.service.ServiceRequestPriority;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChangedClassFinder;
import org.zeroturnaround.jrebel.core.weld.JrDefaultInstantiator;
import org.zeroturnaround.jrebel.core.weld.WeldFeatureFlags;
import org.zeroturnaround.jrebel.core.weld.glassfish.GlassfishUtil;
import org.zeroturnaround.jrebel.weld2.helper.BootstrapHelper;
import org.zeroturnaround.jrebel.weld2.helper.JrSessionBeanInjectionTarget;
import org.zeroturnaround.jrebel.weld2.helper.ProducerReloadHelper;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;
import org.zeroturnaround.jrebel.weld2.weblogic.JrManagedInstance;
import org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager;

public class Weld2Reloader implements Service {
    private static final Logger log = LoggerFactory.getLogger("Weld2");
    private static final String WAS_EJBRELOADER_MONITOR = "websphere-servlet-reload-key";
    private static final String CDI_RELOAD_MONITOR = "cdi-reload-active";
    /**
     * Minimum gap in milliseconds between two rescans, read once from the JRebel configuration;
     * doWeldRescan compares it against lastCheck.
     */
    private static final int CHECK_INTERVAL = ConfigurationFactory.getInstance().getCheckInterval();

    /**
     * Set by setWeldManager or addWeldManagerWithServletContext; while it is null both
     * doWeldRescan and reloadBeans return without work.
     */
    private volatile WeldManager beanManager;
    /**
     * Per-thread rescan token: null means no rescan listener ran on this thread, TRUE means a
     * rescan is still due in this request, FALSE means it was already tried.
     */
    private final ThreadLocal<Boolean> rescanNecessary = new ThreadLocal<Boolean>();
    /**
     * Runs on every raw request and only arms the rescan token; returning false leaves the request
     * to other handlers.
     */
    private final RequestListenerAdapter rescanListener = new RequestListenerAdapter(1000) { // 1K
        @Override
        public boolean rawRequest(Object context, Object request, Object response) throws Exception {
            rescanNecessary.set(Boolean.TRUE);
            return false;
        }
    };
    /**
     * Arms the same per-thread token for service requests, at the CDI service-request priority.
     */
    private final ServiceRequestListenerAdapter rescanServiceListener = new ServiceRequestListenerAdapter() {
        @Override
        public void beforeRequest() throws Exception {
            rescanNecessary.set(Boolean.TRUE);
        }

        @Override
        public ServiceRequestPriority priority() {
            return ServiceRequestPriority.CDI;
        }
    };
    /**
     * Bound to one bean manager once setWeldManager or a servlet context registers it; on a raw
     * request it rescans, and before the request it reloads queued beans.
     */
    private final RequestListenerAdapter rl = new RequestListenerAdapter(-4) {
        @Override
        public boolean rawRequest(Object context, Object request, Object response) {
            doWeldRescan();
            return false;
        }

        @Override
        public void beforeRequest() {
            reloadBeans();
        }
    };
    /**
     * Does both steps in sequence for service requests: rescan first, so the reload pass sees any
     * beans the rescan queued.
     */
    private final ServiceRequestListenerAdapter srl = new ServiceRequestListenerAdapter() {
        @Override
        public void beforeRequest() throws Exception {
            doWeldRescan();
            reloadBeans();
        }
    };
    /**
     * Starts at construction time, so the first rescan waits a full check interval; updated after
     * each rescan, reload and destroy.
     */
    private volatile long lastCheck = System.currentTimeMillis();
    /**
     * Fast unsynchronized check for reloadBeans; set by either markDirty overload and cleared at
     * the end of each reload.
     */
    private volatile boolean isDirty = false;
    private final BootstrapHelper bootstrapHelper;
    /**
     * Queue of beans waiting for reload; every access is synchronized on the collection itself,
     * and getChangedBeans drains it.
     */
    private final Collection<JrReloadable> changedBeans = new ArrayList<JrReloadable>();
    /**
     * Weakly held so queued classes do not keep their class loaders alive; guarded by its own
     * monitor like changedBeans.
     */
    private final Collection<Class<?>> changedClasses = WeakUtil.createWeakHashSet();
    private final Weld2ReloadLock reloadLock = new Weld2ReloadLock();
    public static final String BEFORE_REQUEST_MONITOR_ID = "weld-beforeRequest";

    /**
     * Per-thread event switch; unset reads as true in isFireEvents.
     */
    private final ThreadLocal<Boolean> fireEvents = new ThreadLocal<Boolean>();
    private volatile Map<Object, JrManagedInstance> jrManagedInstanceMap;
    private volatile JrWeldBeanManager jrWeldBeanManager;
    private volatile RequestListener weakRequestListener;
    private volatile RequestListener currentRequestListener;

    private final ProducerReloadHelper producerHelper;

    /**
     * Registers only the weak rescan-arming listeners here; the listeners that do the work are
     * added later by setWeldManager.
     */
    public Weld2Reloader(BootstrapHelper bootstrapHelper) {
        this.bootstrapHelper = bootstrapHelper;
        this.producerHelper = new ProducerReloadHelper();
        RequestIntegrationFactory.getInstance().addRequestListener(rescanListener.weak);
        ServiceRequestIntegrationFactory.getInstance().addRequestListener(rescanServiceListener.weak);
        log.info("Creating reloader {} with {}", this, bootstrapHelper);
        BeanDeploymentArchiveChangedClassFinder.init();
    }

    public void setWeldManager(WeldManager beanManager) {
        this.beanManager = beanManager;
        // Registering under this class lets getInstance and addRequestListener find the reloader
        // from any bean manager.
        beanManager.getServices().add(Weld2Reloader.class, this);
        this.weakRequestListener = rl.weak;
        RequestIntegrationFactory.getInstance().addRequestListener(weakRequestListener);
        ServiceRequestIntegrationFactory.getInstance().addRequestListener(srl.weak);
        log.trace("Associate reloader {} with bean manager {}", this, beanManager);
    }

    public void destroy() {
        log.info("Destroying reloader {} with {}", this, bootstrapHelper);
        lastCheck = System.currentTimeMillis();
        RequestIntegrationFactory.getInstance().removeRequestListener(rescanListener.weak);
        ServiceRequestIntegrationFactory.getInstance().removeRequestListener(rescanServiceListener.weak);
        if (weakRequestListener != null) {
            RequestIntegrationFactory.getInstance().removeRequestListener(weakRequestListener);
            ServiceRequestIntegrationFactory.getInstance().removeRequestListener(srl.weak);
        }
        if (currentRequestListener != null) {
            RequestIntegrationFactory.getInstance().removeRequestListener(currentRequestListener);
        }
    }

    public void markDirty(JrReloadable reloadable) {
        isDirty = true;
        log.trace("Marking {} dirty, adding class {} to queue", this, reloadable.getClass().getName());
        synchronized (changedBeans) {
            changedBeans.add(reloadable);
        }
    }

    public void markDirty(Class<?> klass) {
        isDirty = true;
        log.trace("Marking {} dirty, triggered by class {}", this, klass.getName());
        synchronized (changedClasses) {
            changedClasses.add(klass);
        }
    }

    /**
     * Static entry point used once a servlet context is known; does nothing if the bean manager is
     * null or has no reloader registered.
     */
    public static void addRequestListener(RebelServletContext sc, WeldManager beanManager) {
        if (beanManager != null) {
            Weld2Reloader reloader = beanManager.getServices().get(Weld2Reloader.class);
            if (reloader != null) {
                reloader.addWeldManagerWithServletContext(sc, beanManager);
            }
        }
    }

    /**
     * Swaps the global request listeners for one scoped to the servlet context, wrapped so rl runs
     * with the context class loader bound.
     */
    private void addWeldManagerWithServletContext(RebelServletContext sc, WeldManager beanManager) {
        this.beanManager = beanManager;
        // We have ServletContext so we will be using that.
        if (weakRequestListener != null) {
            log.info("Found ServletContext for reloader {}, will remove gloabl listener", this);
            RequestIntegrationFactory.getInstance().removeRequestListener(weakRequestListener);
            ServiceRequestIntegrationFactory.getInstance().removeRequestListener(srl.weak);
            weakRequestListener = null;
        }
        // Removes an earlier context listener first, so that only one per-context listener stays
        // registered.
        if (currentRequestListener != null) {
            RequestIntegrationFactory.getInstance().removeRequestListener(currentRequestListener);
        }
        currentRequestListener = RequestListenerUtil.bindContextClassLoader(rl);
        RequestIntegrationFactory.getInstance().addRequestListener(sc, currentRequestListener);
        log.trace("Associate reloader {} with servlet context {} and bean manager {}", new Object[]{this, sc, beanManager});
    }

    /**
     * Rescans bean archives once per request on this thread, if the token is armed, the interval
     * has passed and no other rescan holds the lock.
     */
    public void doWeldRescan() {
        if (WeldFeatureFlags.DISABLE_SCANNING || beanManager == null || rescanNecessary.get() == null) {
            return;
        }
        if (!rescanNecessary.get()) {
            log.trace("Skip rescanning {}, already done this request.", this);
            return;
        }
        // Disarms the token before the interval check, so a skipped rescan is not retried later in
        // the same request.
        rescanNecessary.set(Boolean.FALSE);
        // Example: lastCheck 10000, interval 2000, now 11500 gives 12000 > 11500, so the rescan is
        // skipped; at 12000 or later it would run.
        if (lastCheck + CHECK_INTERVAL > System.currentTimeMillis()) {
            log.trace("Interval not reached yet... skipping rescan processing");
        } else if (reloadLock.acquireReloadingLock()) {
            // Scanning runs under the application's class loader; the previous loader is restored
            // in the finally block.
            ClassLoader cl = MiscUtil.setContextClassLoader(bootstrapHelper.getClassLoader());
            StopWatch sw = log.createStopWatch("WeldReScan");
            try {
                log.info("Rescanning starting {}", this);
                MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);
                MonitorUtil.enter(WAS_EJBRELOADER_MONITOR);
                // Events are switched off for this thread during the rescan and switched back on
                // in the finally block.
                setFireEvents(false);
                this.bootstrapHelper.rescan();
            } catch (Exception e) {
                log.error("Weld 2 rescanning failed with a fatal exception", e);
            } finally {
                sw.stop();
                log.info("Rescanning finished {}", this);
                MonitorUtil.exit(WAS_EJBRELOADER_MONITOR);
                MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);
                setFireEvents(true);
                reloadLock.releaseReloadingLock();
                Weld2BeanReloadHelper.cleanCache();
                lastCheck = System.currentTimeMillis();
                MiscUtil.setContextClassLoader(cl);
            }
        } else {
            log.info("Rescanning is already running... skipping");
        }
    }

    /**
     * Reloads queued beans and re-injects their instances, only after markDirty has set isDirty
     * and a bean manager is known.
     */
    public void reloadBeans() {
        if (!isDirty || beanManager == null) {
            log.trace("No changes detected.... not reloading instances");
        } else {
            StopWatch sw = log.createStopWatch("WeldReInject");
            try {
                log.info("Changed classes detected... reloading existing instances");
                MonitorUtil.enter(BEFORE_REQUEST_MONITOR_ID);
                MonitorUtil.enter(WAS_EJBRELOADER_MONITOR);
                MonitorUtil.enter(CDI_RELOAD_MONITOR);
                setFireEvents(false);
                // The cast needs the bean manager to be a JrBeanManagerImpl; a mismatch throws
                // inside the try and is logged like any other failure.
                reloadExistingBeans((JrBeanManagerImpl) beanManager);
                this.bootstrapHelper.cleanupAfterReload();
            } catch (Exception e) {
                log.error("Weld 2 Reloading failed with a fatal exception", e);
            } finally {
                sw.stop();
                log.info("Reloading finished");
                MonitorUtil.exit(CDI_RELOAD_MONITOR);
                MonitorUtil.exit(WAS_EJBRELOADER_MONITOR);
                MonitorUtil.exit(BEFORE_REQUEST_MONITOR_ID);
                // isDirty is cleared here even if the reload threw, so a failed batch is not
                // retried until markDirty is called again.
                setFireEvents(true);
                lastCheck = System.currentTimeMillis();
                isDirty = false;
            }
        }
    }

    /**
     * Drains the bean queue in passes until a drain comes back empty, so beans queued while a pass
     * runs are handled in the same call. Classes queued before the call and the classes of
     * reloaded beans are gathered for a final re-injection of instances.
     */
    private void reloadExistingBeans(JrBeanManagerImpl beanManager) {
        Set<Class<?>> classesToCheck = getChangedClasses();
        List<JrReloadable> beansToCheck;
        while (!(beansToCheck = getChangedBeans()).isEmpty()) {
            log.info("Checking " + beansToCheck.size() + " beans for reload");

            // check and reload the dirty beans
            List<JrReloadable> dirtyBeans = new ArrayList<JrReloadable>();
            for (JrReloadable item : beansToCheck) {
                // Only beans reporting themselves dirty are reloaded and re-injected; the rest of
                // the batch still goes to the instantiator reset below.
                if (item.jrIsDirty()) {
                    log.info("Reloading instance {}", item);
                    item.jrReload();
                    dirtyBeans.add(item);
                }
            }

            // Reset Default instantiators
            this.producerHelper.reloadDefaultInstantiatorsOfBeansThatAreAffected(beanManager, beansToCheck);

            // now reinject the dirty beans
            log.info("Will re-inject " + dirtyBeans.size() + " beans");
            // Resolver caches are cleared after all reloads in this pass and before any
            // re-injection, so injection points resolve against the new bean definitions.
            beanManager.jrClearResolverCaches();

            for (JrReloadable jrReloadable : dirtyBeans) {
                log.info("Will re-inject bean instance '{}'", jrReloadable);
                try {
                    // Events are switched on just for each re-injection and off again afterwards,
                    // matching the off state the caller set for the rest of the reload.
                    setFireEvents(true);
                    jrReloadable.jrReinject();
                } catch (Exception e) {
                    // A failing bean is logged and skipped so that the other dirty beans are still
                    // re-injected.
                    log.error("Reinject failed {}", e, e);
                } finally {
                    setFireEvents(false);
                }
            }

            // Only runs once setJrManagedInstanceMap has supplied the map of managed instances.
            if (jrManagedInstanceMap != null) {
                reinjectWeblogicBeans(new HashSet<JrReloadable>(dirtyBeans), ReloadedClassCollector.getReloadedClasses(this).keySet());
            }
            classesToCheck.addAll(getBeanClasses(dirtyBeans));
        }
        // Now we need to reinject also the instances of beans whose class was changed.
        GlassfishUtil.reinjectInstances(beanManager, classesToCheck);
    }

    /**
     * Collects classes only from RIBean implementations; other reloadables add nothing, and an
     * empty list gives an empty set.
     */
    public static Set<Class<?>> getBeanClasses(List<JrReloadable> reloadableBeans) {
        Set<Class<?>> beanClasses = new HashSet<Class<?>>();
        for (JrReloadable reloadableBean : reloadableBeans) {
            if (reloadableBean instanceof RIBean) {
                beanClasses.add(reloadableBean.getBeanClass());
            }
        }
        return beanClasses;
    }

    /**
     * Copies and clears under one lock, so a bean queued during the call goes either into this
     * batch or stays for the next one, and none is lost.
     */
    private List<JrReloadable> getChangedBeans() {
        List<JrReloadable> beans;
        synchronized (changedBeans) {
            beans = new ArrayList<JrReloadable>(changedBeans);
            changedBeans.clear();
        }
        return beans;
    }

    /**
     * The copy is a plain HashSet, so the drained classes are held strongly while the reload runs.
     */
    private Set<Class<?>> getChangedClasses() {
        Set<Class<?>> classes;
        synchronized (changedClasses) {
            classes = new HashSet<Class<?>>(changedClasses);
            changedClasses.clear();
        }
        return classes;
    }


    public void registerDefaultInstantiator(Class<?> type, JrDefaultInstantiator instantiator) {
        producerHelper.registerDefaultInstantiator(type, instantiator);
    }

    public void cleanup() {
    }

    /**
     * Works on a snapshot of the map so that changes to the shared map during re-injection do not
     * affect this loop. Entries with an injection target are re-injected when their bean was
     * reloaded in this pass. Other entries are re-injected through the bean manager wrapper only
     * when the instance's exact class is among the reloaded classes; subclasses are not matched.
     */
    private void reinjectWeblogicBeans(Set<JrReloadable> reloadableBeans, Set<Class<?>> reloadedClasses) {
        Map<Object, JrManagedInstance> tempMap = new HashMap<Object, JrManagedInstance>(jrManagedInstanceMap);
        for (Map.Entry<Object, JrManagedInstance> entry : tempMap.entrySet()) {
            JrSessionBeanInjectionTarget sbit = entry.getValue().jrGetInjectionTarget();
            if (sbit != null) {
                Object bean = sbit.getBean();
                if (bean instanceof JrReloadable && reloadableBeans.contains(bean)) {
                    log.info("Will re-inject WL bean '{}' instance '{}'", bean, sbit);
                    sbit.jrReinject(entry.getKey(), entry.getValue().jrGetCreationalContext());
                }
            } else {
                Class<?> clazz = entry.getKey().getClass();
                if (reloadedClasses.contains(clazz)) {
                    jrWeldBeanManager.jrReinject(entry.getKey(), entry.getValue().jrGetCreationalContext());
                }
            }
        }
    }

    public void setJrManagedInstanceMap(Map<Object, JrManagedInstance> jrManagedInstanceMap) {
        this.jrManagedInstanceMap = jrManagedInstanceMap;
        // The result is discarded; the same collector is read with this reloader as key when
        // re-injecting managed instances.
        ReloadedClassCollector.getReloadedClasses(this);
    }

    public void setJrWeldBeanManager(JrWeldBeanManager jrWeldBeanManager) {
        this.jrWeldBeanManager = jrWeldBeanManager;
    }

    public boolean isRescanning() {
        return this.reloadLock.isReloading();
    }

    public boolean isFireEvents() {
        // Threads that never called setFireEvents get true, so events fire by default.
        return fireEvents.get() == null ? true : fireEvents.get();
    }

    public void setFireEvents(boolean fireEvents) {
        this.fireEvents.set(fireEvents);
    }

    public boolean isReloadingBeanDefinitions() {
        // True while a rescan or a reload on this thread is inside the WebSphere monitor; both
        // enter it for the whole of their work.
        return MonitorUtil.isActive(WAS_EJBRELOADER_MONITOR);
    }

    /**
     * Get reloader that is associated with the beanManager.
     */
    public static Weld2Reloader getInstance(Object beanManager) {
        // Returns null for null or for any object that is not a WeldManager, as well as for
        // managers without a registered reloader.
        return beanManager instanceof WeldManager ? ((WeldManager) beanManager).getServices().get(Weld2Reloader.class) : null;
    }

    /**
     * Fires the bean events for a changed managed bean, only in the deployment whose bean manager
     * is the bean's own manager (compared by identity).
     */
    public static void managedBeanChanged(ManagedBean<?> mb) {
        BeanManagerImpl beanManager = mb.getBeanManager();
        Weld2Reloader reloader = Weld2Reloader.getInstance(beanManager);
        if (reloader == null) {
            return;
        }
        for (BeanDeployment bd : reloader.bootstrapHelper.getBeanDeployments()) {
            // Events are forced on for the reflective call and the caller's per-thread setting is
            // restored afterwards, even if the call fails.
            boolean fire = reloader.isFireEvents();
            reloader.setFireEvents(true);
            try {
                if (bd.getBeanManager() == beanManager) {
                    // fireBeanEvents is added to the deployer by AbstractBeanDeployerCBP.
                    BeanDeployer.class.getMethod("fireBeanEvents", RIBean.class).invoke(bd.getBeanDeployer(), mb);
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures, such as the method being absent from the deployer, surface
                // as an unchecked IllegalStateException.
                throw new IllegalStateException(e);
            } finally {
                reloader.setFireEvents(fire);
            }
        }
    }

    public Weld2ReloadLock getReloadLock() {
        return reloadLock;
    }

    /**
     * Lets outside code mark a rescan as running or finished on the shared lock, which is what
     * isRescanning and isReloading report.
     */
    public void setIsRescanRunning(boolean reloading) {
        this.getReloadLock().setIsReloading(reloading);
    }

    public boolean isReloading() {
        return getReloadLock().isReloading();
    }

    /**
     * Static form for callers that hold only a bean manager; it is false when no reloader is
     * registered.
     */
    public static boolean isReloading(Object beanManager) {
        Weld2Reloader reloader = getInstance(beanManager);
        return (reloader != null && reloader.isReloading());
    }

}
