/*
 * A process-wide singleton that records when a reloadable class, or anything in its hierarchy, was
 * last reloaded, so callers can tell whether something built from that class is stale. addClass
 * registers one aggregating listener per class with the reloader and returns its current reload
 * timestamp, which the caller later passes to hasChanged. Extra listeners chained onto the same
 * aggregator are notified after the timestamp updates.
 */
package org.zeroturnaround.jrebel.weld2.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * This registry allows us to hook into Proxy classes reloading. This is done by checking if the proxied class or
 * its hierarchy has been reloaded.
 */
public class ClassReloadRegistry {

	private static final Logger jrLogger = LoggerFactory.getLogger("Weld2");

	private static final ClassReloadRegistry INSTANCE = new ClassReloadRegistry();
	/**
	 * Every access synchronizes on the map itself, because WeakHashMap is not thread-safe; its
	 * weak keys let an entry drop once its class is unreachable.
	 */
	private Map<Class<?>, HierarchyAggregator> listenersByClass = new WeakHashMap<Class<?>, HierarchyAggregator>();

	/**
	 * Gives 0 for a non-reloadable class, and also for a freshly registered class until its first
	 * reload event.
	 */
	public long addClass(Class<?> clazz) {
		if (!ReloaderFactory.getInstance().isReloadableClass(clazz)) {
			return 0L;
		}
		HierarchyAggregator hierarchyAggregator = addHierarchyReloadListenerInternal(clazz, null);
		return hierarchyAggregator.reloadTimestamp;
	}

	public void addHierarchyReloadListener(Class<?> clazz, ClassEventListener cel) {
		if (ReloaderFactory.getInstance().isReloadableClass(clazz)) {
			addHierarchyReloadListenerInternal(clazz, cel);
		}
	}

	private HierarchyAggregator addHierarchyReloadListenerInternal(Class<?> clazz, ClassEventListener cel) {
		HierarchyAggregator ha;
		// Check-then-insert runs under the lock, so concurrent callers share one aggregator and
		// the reloader gets a single listener per class.
		synchronized (listenersByClass) {
			ha = listenersByClass.get(clazz);
			if (ha == null) {
				ha = new HierarchyAggregator();
				listenersByClass.put(clazz, ha);
				ReloaderFactory.getInstance().addHierarchyReloadListener(clazz, WeakUtil.weak(ha));
			}
		}
		if (cel != null) {
			// Duplicate listeners are not filtered out.
			ha.deps.add(cel);
		}
		return ha;
	}

	private static class HierarchyAggregator implements ClassEventListener {

		private final Collection<ClassEventListener> deps = Collections.synchronizedList((new ArrayList<ClassEventListener>(2)));
		volatile long reloadTimestamp = 0;

		@Override
		public void onClassEvent(int eventType, Class<?> clazz, Collection<ChangeType> changeTypes) throws Exception {
			// The timestamp is set before dependents run, so a hasChanged call made from a
			// dependent already sees this reload.
			reloadTimestamp = System.currentTimeMillis();
			if(ClassReloadRegistry.jrLogger.isInfoEnabled()) {
				ClassReloadRegistry.jrLogger.info("Proxy depenecy event {} for {} reloaded at: {}", new Object[]{eventType, MiscUtil.identityToString(clazz), reloadTimestamp});
			}
			// Iterates over a snapshot array so that concurrent additions do not disturb the loop;
			// an exception from one dependent propagates and skips the rest.
			for (ClassEventListener c : deps.toArray(new ClassEventListener[0])) {
				c.onClassEvent(eventType, clazz, changeTypes);
			}
		}

		@Override
		public int priority() {
			return 999999;
		}
	}

	public boolean hasChanged(Class<?> clazz, long sinceTimestamp) {
		HierarchyAggregator ha;
		synchronized (listenersByClass) {
			ha = listenersByClass.get(clazz);
		}
		// Only a strictly later reload counts. For example, with a creation time of 1000, a reload
		// at 1000 means unchanged and a reload at 1001 means changed.
		boolean result = ha != null && sinceTimestamp < ha.reloadTimestamp;
		if(result && ClassReloadRegistry.jrLogger.isInfoEnabled()) {
			ClassReloadRegistry.jrLogger.info("Found changed proxy {} created at: {} vs reloaded at: {}",new Object[]{MiscUtil.identityToString(clazz),sinceTimestamp,ha.reloadTimestamp});
		}
		return result;
	}

	public static ClassReloadRegistry getInstance() {
		return INSTANCE;
	}
}
