/*
 * Tracks one bean deployment archive, built either from a single archive or from several merged
 * members, across class reloads. Each constructor records members by id, fills beanClasses, and
 * collects scan directories into a BdaClasspathManager. It also starts monitoring the beans.xml
 * URL, registers itself as a weakly wrapped class reload listener and attaches itself to the
 * archive. Reload events for known bean class names mark those classes dirty. rescan reruns
 * discovery, snapshots the previous names and re-merges beans.xml, and getChanges then reports the
 * names gained, the dirty classes and both descriptors. Dirty classes accumulate until clearDirty
 * is called.
 */
package org.jboss.weld;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.xml.BeansXmlParser;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.jrebel.core.weld.BeansXmlMonitor;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.core.weld.deployment.JrBeanArchiveBuilder;
import org.zeroturnaround.jrebel.core.weld.deployment.JrDiscoveryStrategy;
import org.zeroturnaround.jrebel.core.weld.deployment.JrWeldBeanDeploymentArchive;

public class WeldBeanDeploymentArchiveUtil implements ClassEventListener {

	private static final Logger log = LoggerFactory.getLogger("Weld2");

	/**
	 * rescan marks itself in progress with this key through MonitorUtil, and isRescanActive
	 * queries the same key.
	 */
	private static final String RESCAN_MONITOR_KEY = WeldBeanDeploymentArchiveUtil.class.getName() + ".rescan";

	// bean class names of the member archives, refreshed on each rescan
	private final Collection<String> beanClasses = new HashSet<String>();

	// copy of beanClasses taken before rescan, to be able to get a diff and find out
	// what classes were added to beanClasses
	private final Collection<String> oldClasses = new HashSet<String>();

	/**
	 * Reloaded classes whose names are in beanClasses. onClassEvent fills it, getChanges copies
	 * it, and only clearDirty empties it.
	 */
	private final Collection<Class<?>> dirtyClasses = new HashSet<Class<?>>();

	private final BdaClasspathManager classpathManager = new BdaClasspathManager();

	private final BeansXmlMonitor monitor = new BeansXmlMonitor();

	private final JrDiscoveryStrategy strategy;

	// we have to keep track of all members that are merged to this BDA
	private final Map<String, MemberArchive> members;

	/**
	 * Stays null until a rescan produces a descriptor; toJrBeansXml maps that null to the empty
	 * descriptor.
	 */
	private volatile BeansXml oldBeansXml;

	private volatile BeansXml beansXml;

	/**
	 * rescan replaces both fields in place for each member whose id is rediscovered.
	 */
	private static final class MemberArchive {
		private volatile BeanDeploymentArchive archive;
		private volatile BeansXml beansXml;

		private MemberArchive(BeanDeploymentArchive archive, BeansXml beansXml) {
			super();
			this.archive = archive;
			this.beansXml = beansXml;
		}
	}

	/**
	 * Handles what useful methods and data structures that JrWeldBeanDeploymentArchive should have.
	 */
	public WeldBeanDeploymentArchiveUtil(JrWeldBeanDeploymentArchive archive, JrDiscoveryStrategy strategy,
			final JrBeanArchiveBuilder builder) {
		// The archive is its own only member, so its own descriptor is used without merging, and
		// the builder's scanned directories become the rescan classpath.
		this.strategy = strategy;
		// setup self member
		BeanDeploymentArchive bda = (BeanDeploymentArchive) archive;
		MemberArchive self = new MemberArchive(bda, bda.getBeansXml());
		members = new HashMap<String, MemberArchive>();
		members.put(archive.getId(), self);
		beansXml = self.beansXml;

		// The listener is registered before beanClasses is filled, so events arriving in between
		// are ignored by onClassEvent.
		ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));

		beanClasses.addAll(archive.getBeanClasses());

		if (builder != null) {
			for (File f : builder.jrGetScanned()) {
				classpathManager.addDir(f);
			}
		}

		// When the descriptor has no URL, no file is monitored.
		URL beansXmlUrl = beansXml.getUrl();
		if (beansXmlUrl != null) {
			monitor.createMonitoredResources(beansXmlUrl);
		}

		archive.setWeldBeanDeploymentArchiveUtil(this);
	}

	public WeldBeanDeploymentArchiveUtil(JrWeldBeanDeploymentArchive archive, JrDiscoveryStrategy strategy,
			Collection<JrWeldBeanDeploymentArchive> memberArchives) {
		// Only rescannable members contribute classpath directories. When the reflective merge
		// fails, the archive's own descriptor is used instead.
		this.strategy = strategy;
		members = new HashMap<String, MemberArchive>();
		for (JrWeldBeanDeploymentArchive member : memberArchives) {
			BeanDeploymentArchive memberBda = (BeanDeploymentArchive) member;
			members.put(member.getId(), new MemberArchive(memberBda, memberBda.getBeansXml()));
			if (member.jrIsRescannable()) {
				classpathManager.merge(member.getBdaClasspathManager());
			}
		}
		BeansXml merged = mergeBeansXml(memberArchives(members));
		beansXml = merged != null ? merged : ((BeanDeploymentArchive) archive).getBeansXml();

		ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));

		beanClasses.addAll(archive.getBeanClasses());

		URL beansXmlUrl = beansXml.getUrl();
		if (beansXmlUrl != null) {
			monitor.createMonitoredResources(beansXmlUrl);
		}

		archive.setWeldBeanDeploymentArchiveUtil(this);
	}

	/**
	 * eventType is ignored: any event for a tracked name marks the class dirty.
	 */
	public void onClassEvent(int eventType, Class<?> klass) throws Exception {
		if (beanClasses.contains(klass.getName())) {
			dirtyClasses.add(klass);
		}
	}

	public int priority() {
		return ClassEventListener.PRIORITY_DEFAULT;
	}

	public BdaClasspathManager getBdaClasspathManager() {
		return classpathManager;
	}

	/**
	 * Discovery runs before the snapshot, so if it throws, beanClasses and oldClasses keep their
	 * previous contents while finally still releases the monitor key. beanClasses is rebuilt only
	 * from archives whose id is already in members; a newly discovered id is not added.
	 */
	public void rescan() {
		StopWatch sw = log.createStopWatch("WeldBeanDeploymentArchiveUtil#rescan");
		try {

			MonitorUtil.enter(RESCAN_MONITOR_KEY);
			Set<JrWeldBeanDeploymentArchive> set = strategy.jrPerformDiscovery();
			oldClasses.clear();
			oldClasses.addAll(beanClasses);

			beanClasses.clear();
			for (JrWeldBeanDeploymentArchive archive : set) {
				MemberArchive member = members.get(archive.getId());
				if (member != null) {
					beanClasses.addAll(archive.getBeanClasses());
					// update archive
					member.archive = (BeanDeploymentArchive) archive;
					member.beansXml = member.archive.getBeansXml();
				}
			}
			// With one member, its descriptor is taken directly. With several, a failed merge
			// returns null, which leaves both beansXml and oldBeansXml unchanged. Otherwise the
			// previous descriptor moves to oldBeansXml on every rescan, even when the content is
			// the same.
			BeansXml merged = members.size() == 1 ? members.values().iterator().next().beansXml
					: mergeBeansXml(memberArchives(members));
			if (merged != null) {
				oldBeansXml = beansXml;
				beansXml = merged;
			}
		} finally {
			MonitorUtil.exit(RESCAN_MONITOR_KEY);
			sw.stop();
		}
	}

	private static Collection<BeanDeploymentArchive> memberArchives(Map<String, MemberArchive> members) {
		Collection<BeanDeploymentArchive> result = new ArrayList<BeanDeploymentArchive>();
		for (MemberArchive member : members.values()) {
			result.add(member.archive);
		}
		return result;
	}

	public static boolean isRescanActive() {
		return MonitorUtil.isActive(RESCAN_MONITOR_KEY);
	}

	/**
	 * Call {@code org.jboss.weld.xml.BeansXmlParser mergeExisting} via reflection
	 */
	private static BeansXml mergeBeansXml(Collection<BeanDeploymentArchive> archives) {
		try {
			final Method mergeExisting = BeansXmlParser.class.getMethod("mergeExisting", new Class[] { Iterable.class, boolean.class });
			return (BeansXml) mergeExisting.invoke(null, new Object[] { archives, Boolean.TRUE });
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Names are loaded through the discovery strategy rather than a ResourceLoader.
	 */
	private Set<Class<?>> classNameToClass(Collection<String> classsNames) {
		Set<Class<?>> set = new HashSet<Class<?>>();
		for (String className : classsNames) {
			set.add(strategy.jrClassForName(className));
		}
		return set;
	}

	/**
	 * Return elements in current but not in previous
	 */
	private Set<String> classDiff(Collection<String> current, Collection<String> previous) {
		// For example, current {A,B,C} and previous {A,B} give {C}; names that were removed are
		// never reported.
		Set<String> result = new HashSet<String>(current);
		result.removeAll(previous);
		return result;
	}

	/**
	 * Calling this twice without a rescan in between reports the same new classes again. The dirty
	 * set is copied, so a later clearDirty does not empty changes already returned.
	 */
	public BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archiveRef) {
		Collection<String> newClasses = classDiff(beanClasses, oldClasses);
		return new BeanDeploymentArchiveChanges(archiveRef, classNameToClass(newClasses),
				new HashSet<Class<?>>(dirtyClasses), WebAppBeanDeploymentArchiveUtil.toJrBeansXml(beansXml),
				WebAppBeanDeploymentArchiveUtil.toJrBeansXml(oldBeansXml));
	}

	/**
	 * Returns the live set, which rescan clears and refills.
	 */
	public Collection<String> getBeanClasses() {
		return beanClasses;
	}

	public BeansXmlMonitor getBeansXmlMonitor() {
		return monitor;
	}

	public BeansXml getBeansXml() {
		return beansXml;
	}

	public void clearDirty() {
		dirtyClasses.clear();
	}

}
