/*
 * Keeps per-thread bean-archive scan state and maps deployment URLs to JRebel-managed directories.
 * enterScan installs a Context holding a BdaClasspathManager, and exitScan clears it. Between
 * those calls on the same thread, scanClasses and addPath register source directories with that
 * manager, flag the scan as having changeable paths, and collect class names. Outside a scan,
 * scanClasses returns an empty set and the getters return null or false. findBeansXml and
 * getURLInvocationHandler do not touch the thread state.
 */
package org.jboss.weld;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class WlpUtil {

	/**
	 * Held per thread, so scans on different threads each see only their own Context.
	 */
	private static final ThreadLocal<Context> context = new ThreadLocal<Context>(); 
	
	/**
	 * Returns an empty set when this thread has no active scan or its manager is null.
	 */
	public static Set<String> scanClasses(Collection<URL> urls) {
		Context ctx = context.get();
		if (ctx == null) return Collections.emptySet();
		
		BdaClasspathManager bdaClasspathManager = ctx.bdaClasspathManager;
		if (bdaClasspathManager == null) return Collections.emptySet();
		
		return scanClasses(ctx, urls);
	}
	
	/**
	 * Needs enterScan to have run on this thread. It registers the directory of each classpath
	 * source configured for the URL.
	 */
	public static void addPath(URL path) {
		Context ctx = context.get();
		RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(path);
		if (sources != null) {
			for (RebelSource rs : sources) {
				addDir(ctx, rs.getDir());
			}
		}
	}
	
	public static void enterScan(BdaClasspathManager bdaClasspathManager) {
		context.set(new Context(bdaClasspathManager));
	}
	
	public static void exitScan() {
		context.set(null);
	}
	
	public static BdaClasspathManager getBdaClasspathManager() {
		Context ctx = context.get();
		if (ctx == null) return null;
		
		return ctx.bdaClasspathManager;
	}
	
	public static boolean hasChangeablePaths() {
		Context ctx = context.get();
		if (ctx == null) return false;
		
		return ctx.hasChangeablePaths;
	}
	
	private static class Context {
		final BdaClasspathManager bdaClasspathManager;
		/**
		 * Set to true by addDir once any directory is registered, and never reset within the same
		 * Context.
		 */
		boolean hasChangeablePaths;
		Context(BdaClasspathManager bdaClasspathManager) {
			this.bdaClasspathManager = bdaClasspathManager;
		}
	}
	
	
	/**
	 * URLs whose text contains ".overlay" are skipped. A file URL pointing to a directory is
	 * registered directly. Then each JRebel classpath source for the URL is registered, and its
	 * paths are reduced to class names.
	 */
	private static Set<String> scanClasses(Context ctx, Collection<URL> urls) {
		Set<String> result = new HashSet<String>();
		for (URL u : urls) {
			if (u.toString().indexOf(".overlay")!=-1) continue;
			if (ResourceUtils.isFileURL(u)) {
				File f = ResourceUtils.getFile(u);
				if (f.isDirectory()) addDir(ctx, f);
			}
			RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);
			if (sources != null) {
				for (RebelSource rs : sources) {
					addDir(ctx, rs.getDir());
					Set<String> paths = rs.getAllPaths();
					result.addAll(filterClasses(paths));
				}
			}
		}
		return result;
	}
	
	private static void addDir(Context ctx, File dir) {
		ctx.bdaClasspathManager.addDir(dir);
		ctx.hasChangeablePaths = true;
	}
	
	private static final String CLASS_EXT = ".class";
	/**
	 * Non-.class paths are dropped. For example, "a/b/C.class" loses its 6-character suffix and
	 * becomes "a.b.C", and "a/B$C.class" becomes "a.B$C".
	 */
	private static Set<String> filterClasses(Set<String> paths) {
		Set<String> result = new HashSet<String>();
		for (String s : paths) {
			if (!s.endsWith(CLASS_EXT)) continue;
			s = s.substring(0, s.length() - CLASS_EXT.length());
			s = s.replace('/', '.');
			result.add(s);
		}
		return result;
	}
	
	/**
	 * Returns the first existing beans.xml found, or null if there is none. For a war, each web
	 * source is checked for WEB-INF/beans.xml before WEB-INF/classes/META-INF/beans.xml. Otherwise
	 * only META-INF/beans.xml in the classpath sources is checked.
	 */
	public static URL findBeansXml(Collection<URL> urls, boolean isWar) throws MalformedURLException {
		for (URL u : urls) {
			if (u.toString().indexOf(".overlay")!=-1) continue;
			if (isWar) {
				RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(u);
				if (sources != null) {
					for (RebelSource rs : sources) {
						if (rs.acceptPath("WEB-INF/beans.xml")) {
							File f = new File(rs.getDir(), "WEB-INF/beans.xml");
							if (f.exists()) return f.toURI().toURL();
						}
						if (rs.acceptPath("WEB-INF/classes/META-INF/beans.xml")) {
							File f = new File(rs.getDir(), "WEB-INF/classes/META-INF/beans.xml");
							if (f.exists()) return f.toURI().toURL();
						}
					}
				}
			} else {
				RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(u);
				if (sources != null) {
					for (RebelSource rs : sources) {
						if (rs.acceptPath("META-INF/beans.xml")) {
							File f = new File(rs.getDir(), "META-INF/beans.xml");
							if (f.exists()) return f.toURI().toURL();
						}
					}
				}
			}
		}
		return null;
	}
	
    /**
     * The proxy handler answers only calls named getURL, returning the captured URL. Every other
     * method call on the proxy returns null.
     */
    public static InvocationHandler getURLInvocationHandler(final URL u) {
    	return new InvocationHandler() {
    		@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    			if ("getURL".equals(method.getName())) return u;
    			return null;
			}
    	};
    }

}
