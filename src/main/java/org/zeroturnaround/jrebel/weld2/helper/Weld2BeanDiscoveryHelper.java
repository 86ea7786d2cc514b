/*
 * Rescans a Weld deployment's bean archives for class and beans.xml changes and redeploys the
 * changed ones. jrRescan first gathers one change set per changed archive by walking each archive
 * tree once. For each change it then refreshes beans.xml and EJB data, clears resolver caches,
 * reloads annotated types and rebuilds classes and types. After that, beans are deployed through
 * the bootstrap in one call. A second pass over the same changes reloads and reinjects affected
 * beans, recreates observers and clears the change set stored on the deployer environment.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.spi.Bean;

import org.jboss.weld.annotated.slim.SlimAnnotatedType;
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
import org.zeroturnaround.javarebel.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.javarebel.weld.BeansXmlMonitor;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;

/**
 * <b>Description:</b><br>
 * Helper methods for Weld bean discovery.
 */
public class Weld2BeanDiscoveryHelper {

	private static Logger log = LoggerFactory.getLogger("Weld2");

	/**
	 * Returns without deploying anything when no change set was collected. The work is split into
	 * two loops around jrDeployBeans: every changed archive gets its new types before beans are
	 * deployed, and reload and reinjection then act on the deployed beans.
	 */
	public static void jrRescan(final JrWeldBootstrap jrWeldBootstrap, Deployment deployment, Map<BeanDeploymentArchive, BeanDeployment> bdMap)
			throws ClassNotFoundException {
		if (log.isTraceEnabled()) {
			log.trace("Starting jrRescan with bootstrap {} and deployment {}", jrWeldBootstrap, deploymentToString(deployment));
		}
		Set<BeanDeploymentArchiveChanges> changes = collectBDAChanges(deployment);
		if (changes.isEmpty()) {
			return;
		}

		for (BeanDeploymentArchiveChanges change : changes) {
			log.info("Changed BDA: {}", change);

			// bdMap must hold an entry for every changed archive, because the result is
			// dereferenced straight away.
			BeanDeployment beanDeployment = bdMap.get(change.getBeanDeploymentArchive());
			BeanManagerImpl beanManager = beanDeployment.getBeanManager();

			// Storing the change on the deployer environment lets the steps below and
			// jrDeployBeans see it. The same entry is reset to null at the end of the second loop.
			if (beanDeployment instanceof JrBeanDeployment) {
				((JrBeanDeployerEnvironment) beanDeployment.getBeanDeployer().getEnvironment()).setBeanDeploymentArchiveChanges(change);
				// The stopwatch is stopped in the finally block even when one of the update steps
				// throws.
				final StopWatch sw = log.createStopWatch("Weld2BeanDiscovery#scanResources");
				try {
					if (change.isBeansXmlChanged()) {
						((JrBeanDeployment) beanDeployment).jrUpdateBeansXml();
					}

					((JrBeanDeployment) beanDeployment).jrUpdateEjbs();
					// Resolver caches are cleared before types are reloaded, so later resolution
					// is computed again instead of reusing older results.
					if (beanManager instanceof JrBeanManagerImpl) {
						JrBeanManagerImpl jrBeanManagerImpl = ((JrBeanManagerImpl) beanManager);
						jrBeanManagerImpl.jrClearResolverCaches();
					}

					for (Class<?> clazz : change.getAllClasses()) {
						Weld2BeanReloadHelper.loadEnhancedAnnotationType(clazz, beanManager, change.getBeanDeploymentArchive().getId());
					}
					beanDeployment.createClasses();
					beanDeployment.createTypes();
					// Specialized beans are deployed again only when the interceptor or decorator
					// lists in beans.xml changed.
					if (change.isXMLInterceptorsChanged() || change.isXMLDecoratorsChanged()) {
						beanDeployment.getBeanDeployer().deploySpecialized();
					}
				} finally {
					sw.stop();
				}
			} else {
				// Deployments without the JrBeanDeployment extension are skipped with a warning,
				// and their change set is left unapplied in this loop.
				log.warn("Could not reload BeanDeployment {}", deployment);
			}
		}

		// Beans for all changed archives are deployed in this single call, after every archive's
		// types have been rebuilt.
		jrWeldBootstrap.jrDeployBeans();

		for (BeanDeploymentArchiveChanges change : changes) {
			BeanDeployment beanDeployment = bdMap.get(change.getBeanDeploymentArchive());
			BeanManagerImpl beanManager = beanDeployment.getBeanManager();

			// A set is used so that a bean hit by several causes, such as an interceptor change
			// and a class change, is reloaded only once.
			Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
			if (change.isXMLInterceptorsChanged()) {
				log.info("Removed interceptors {}", change.getRemovedInterceptors());
				log.info("Added interceptors {}", change.getAddedInterceptors());

				affectedBeans.addAll(getBeansAffectedByInterceptorChanges(beanManager, change));
			}
			if (change.isXMLDecoratorsChanged()) {
				log.info("Removed decorators {}", change.getRemovedDecorators());
				log.info("Added decorators {}", change.getAddedDecorators());

				affectedBeans.addAll(getBeansAffectedByDecoratorChanges(beanManager, change));
			}
			affectedBeans.addAll(getChangedBeansWithInterceptors(beanManager, change));
			for (JrReloadable jrReloadable : affectedBeans) {
				jrReloadable.jrReload();
			}
			// All beans are reloaded before any of them is reinjected, so each reinjection sees
			// reloaded state.
			for (JrReloadable jrReloadable : affectedBeans) {
				jrReloadable.jrReinject();
			}

			// Observers are recreated only when at least one class changed.
			if (!change.getChangedClasses().isEmpty()) {
				Weld2BeanReloadHelper.recreateObservers(change.getChangedClasses(), beanManager);
			}

			// Clearing the change set here ends this archive's rescan, so later deployments don't
			// reuse the old change.
			BeanDeployment beanDeployment2 = bdMap.get(change.getBeanDeploymentArchive());
			if (beanDeployment2 instanceof JrBeanDeployment) {
				((JrBeanDeployerEnvironment) beanDeployment2.getBeanDeployer().getEnvironment()).setBeanDeploymentArchiveChanges(null);
			}
		}
	}

	/**
	 * Builds text such as "[a, b]" from the archive ids. The trailing ", " is trimmed only when at
	 * least one id was appended, so an empty deployment gives "[]".
	 */
	private static String deploymentToString(Deployment deployment) {
		StringBuilder builder = new StringBuilder("[");
		for (BeanDeploymentArchive bda : deployment.getBeanDeploymentArchives()) {
			builder.append(bda.getId()).append(", ");
		}
		if(builder.length()>1){
			builder.setLength(builder.length()-2);
		}
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Selects beans whose class is in the changed set and that have interceptors, and drops their
	 * cached interceptor models. The cast requires the manager to be a JrBeanManagerImpl.
	 */
	private static Collection<JrReloadable> getChangedBeansWithInterceptors(BeanManagerImpl beanManager, BeanDeploymentArchiveChanges change) {
		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();
		JrBeanManagerImpl jrManager = ((JrBeanManagerImpl) beanManager);
		for (Bean<?> bean : beanManager.getBeans()) {
			if (bean instanceof JrReloadable && change.getChangedClasses().contains(bean.getBeanClass()) && hasInterceptors(beanManager, bean)) {
				jrManager.jrClearInterceptorModelRegistry(bean.getBeanClass());
				affectedBeans.add((JrReloadable) bean);
			}
		}
		return affectedBeans;
	}

	private static boolean hasInterceptors(BeanManagerImpl beanManager, Bean<?> bean) {
		// The model registry is queried first with the slim annotated type, then with the raw bean
		// class as a fallback key.
		SlimAnnotatedType<?> type = beanManager.createEnhancedAnnotatedType(bean.getBeanClass()).slim();
		InterceptionModel model = ((InterceptionModel) beanManager.getInterceptorModelRegistry().get(type));
		if (model == null) {
			model = (InterceptionModel) beanManager.getInterceptorModelRegistry().get(bean.getBeanClass());
		}
		// Returns true only for a model that exists and lists at least one interceptor.
		return (model != null && !model.getAllInterceptors().isEmpty());
	}

	/**
	 * If any decorator was added, every reloadable bean counts as affected. Otherwise only beans
	 * recorded for the removed decorator class names count.
	 */
	private static Set<JrReloadable> getBeansAffectedByDecoratorChanges(BeanManagerImpl beanManager, BeanDeploymentArchiveChanges change) {
		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();

		Set<String> removedDecoratorsClassNames = change.getRemovedDecorators();
		boolean isDecoratorsAdded = !change.getAddedDecorators().isEmpty();
		JrBeanManagerImpl jrBeanManager = (JrBeanManagerImpl) beanManager;
		if (!isDecoratorsAdded) {
			for (String className : removedDecoratorsClassNames) {
				// Each removed name must have an entry in this map, since the returned set is used
				// without a null check. Beans are matched by identity here, not by their class.
				Set<Bean<?>> beans = jrBeanManager.getBeansByDecoratorClass().get(className);
				for (Bean<?> bean : beanManager.getBeans()) {
					if (bean instanceof JrReloadable && beans.contains(bean)) {
						affectedBeans.add((JrReloadable) bean);
					}
				}
			}
		} else {
			for (Bean<?> bean : beanManager.getBeans()) {
				if (bean instanceof JrReloadable) {
					affectedBeans.add((JrReloadable) bean);
				}
			}
		}
		return affectedBeans;
	}

	/**
	 * Same selection rule as for decorators, except that each affected bean's cached interceptor
	 * model is also cleared, so the next lookup builds it again.
	 */
	private static Set<JrReloadable> getBeansAffectedByInterceptorChanges(BeanManagerImpl beanManager, BeanDeploymentArchiveChanges change) {
		Set<JrReloadable> affectedBeans = new HashSet<JrReloadable>();

		Set<String> removedInterceptorClassNames = change.getRemovedInterceptors();
		boolean isInterceptorsAdded = !change.getAddedInterceptors().isEmpty();
		JrBeanManagerImpl jrBeanManager = (JrBeanManagerImpl) beanManager;
		if (!isInterceptorsAdded) {
			for (String className : removedInterceptorClassNames) {
				Set<Class<?>> beans = jrBeanManager.getBeansByInterceptorClassName().get(className);
				for (Bean<?> bean : beanManager.getBeans()) {
					// Interceptor bookkeeping stores bean classes, so beans are matched by
					// getBeanClass here.
					if ((bean instanceof JrReloadable) && beans.contains(bean.getBeanClass())) {
						jrBeanManager.jrClearInterceptorModelRegistry(bean.getBeanClass());
						affectedBeans.add((JrReloadable) bean);
					}
				}
			}
		} else {
			for (Bean<?> bean : beanManager.getBeans()) {
				if (bean instanceof JrReloadable) {
					jrBeanManager.jrClearInterceptorModelRegistry(bean.getBeanClass());
					affectedBeans.add((JrReloadable) bean);
				}
			}
		}
		return affectedBeans;
	}

	/**
	 * The processed set is shared across all root archives, so an archive reachable from several
	 * roots is scanned only once. Archives lacking the Jr interface are warned about and skipped
	 * together with their children.
	 */
	private static Set<BeanDeploymentArchiveChanges> collectBDAChanges(Deployment deployment) {
		final StopWatch sw = log.createStopWatch("collectBDAChanges");
		try {
			final Set<BeanDeploymentArchiveChanges> changes = new HashSet<BeanDeploymentArchiveChanges>();
			final Set<JrBeanDeploymentArchive> processed = new HashSet<JrBeanDeploymentArchive>();
			for (BeanDeploymentArchive bd : deployment.getBeanDeploymentArchives()) {
				if (bd instanceof JrBeanDeploymentArchive) {
					final JrBeanDeploymentArchive jrBeanDeploymentArchive = (JrBeanDeploymentArchive) bd;
					scan(jrBeanDeploymentArchive, processed, changes);
				} else {
					log.warn("Deployment archive does not support rescanning: {}", bd.getClass().getName());
				}
			}
			return changes;
		} finally {
			if (sw != null) {
				sw.stop();
			}
		}
	}

	/**
	 * Depth-first walk. An archive is marked processed before its children are visited, so a cycle
	 * of archive references ends instead of recursing forever.
	 */
	private static void scan(final JrBeanDeploymentArchive jrParentBda, final Set<JrBeanDeploymentArchive> processedBdas,
			final Set<BeanDeploymentArchiveChanges> neededRescanning) {
		if (processedBdas.contains(jrParentBda)) {
			return;
		}
		final BeansXmlMonitor xmlMonitor = jrParentBda.jrGetBeansXmlMonitor();
		// A rescan happens only for rescannable archives that are flagged for rescan or whose
		// beans.xml monitor, when present, reports a modification.
		if (jrParentBda.jrIsRescannable() && (jrParentBda.isRescanNeeded() || ((xmlMonitor != null) && xmlMonitor.isBeansXmlModified()))) {
			jrParentBda.jrRescan();
			// The changes are read before rescanFinished is called. Only a non-empty change set is
			// kept.
			final BeanDeploymentArchiveChanges changes = jrParentBda.getChanges();
			jrParentBda.rescanFinished();
			if (!changes.isEmpty()) {
				neededRescanning.add(changes);
			}
		}

		processedBdas.add(jrParentBda);
		BeanDeploymentArchive parentBda = (BeanDeploymentArchive) jrParentBda;
		for (BeanDeploymentArchive bd : parentBda.getBeanDeploymentArchives()) {
			if (bd instanceof JrBeanDeploymentArchive) {
				final JrBeanDeploymentArchive jrBd = (JrBeanDeploymentArchive) bd;
				scan(jrBd, processedBdas, neededRescanning);
			} else {
				log.warn("Deployment archive does not support rescanning: {}", bd.getClass().getName());
			}
		}
	}

}
