/*
 * Static helpers for rescanning bean deployment archives after classes change at runtime. They
 * collect directories to scan: WEB-INF/classes found through the servlet context, plus JRebel
 * source folders. They then drive a JrURLScanner over those directories and load class names
 * through a Weld ResourceLoader into a caller-owned name-to-class map. getChanges compares an
 * archive's filtered bean class names with that map and wraps the new and changed classes with the
 * current and previous beans.xml. Both loadNewClasses overloads and getChanges mutate that map, so
 * the same map carries state from one rescan to the next.
 */
package org.jboss.weld;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.bootstrap.api.Service;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.resources.DefaultResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.jboss.weld.resources.spi.ResourceLoadingException;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChangedClassFinder;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.core.weld.JrBeansXml;
import org.zeroturnaround.jrebel.core.weld.deployment.JrURLScanner;

public class WebAppBeanDeploymentArchiveUtil {

	private static final Logger log = LoggerFactory.getLogger("Weld2");

	/**
	 * Each directory found is registered with the classpath manager and also returned. Because the
	 * array is built from a HashSet, it has no duplicate File entries and no defined order, and it
	 * is empty when nothing is found.
	 */
	public static File[] getRebelPaths(RebelServletContext servletContext, BdaClasspathManager bdaClasspathManager) {
		final Set<File> fileSet = new HashSet<File>();

		// collect WEB-INF/classes and the JRebel source folders as directories to scan
		try {
			File webInfClasses = getRealFile(servletContext, File.separator + "WEB-INF" + File.separator + "classes");
			if (webInfClasses != null) {
				fileSet.add(webInfClasses);
				bdaClasspathManager.addDir(webInfClasses);
			}

			// Source folders are looked up for the thread's context class loader, or for this
			// class's own loader when there is no context loader.
			RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(classLoader());
			if (rebelSources != null) {
				for (RebelSource rebelSource : rebelSources) {
					File dir = rebelSource.getDir();
					if (dir != null) {
						log.info("Scanning JRebel folder '{}' for annotated classes", dir);
						fileSet.add(dir);
						bdaClasspathManager.addDir(rebelSource);
					}
				}
			}
			return fileSet.toArray(new File[fileSet.size()]);
		} catch (MalformedURLException e) {
			// Only servletContext.getResource inside getRealFile can raise this exception; it is
			// rethrown unchecked.
			throw new IllegalStateException("Error loading resources from servlet context ", e);
		}
	}

	/**
	 * Resolves a web-app-relative path to an existing file. getRealPath is tried first; when it
	 * yields null, only a file: URL from getResource is converted. Any other protocol, an unknown
	 * path, or a path that does not exist on disk yields null.
	 */
	private static File getRealFile(RebelServletContext servletContext, String path) throws MalformedURLException {
		String realPath = servletContext.getRealPath(path);
		if (realPath == null) {// fall back to a file: resource URL
			URL resourcePath = servletContext.getResource(path);
			if (resourcePath != null && resourcePath.getProtocol().equals("file")) {
				realPath = ResourceUtils.getFile(resourcePath).getPath();
			}
		}
		if (realPath != null) {
			File file = new File(realPath);
			if (file.exists()) {
				return file;
			}
		}
		return null;
	}

	private static ClassLoader classLoader() {
		ClassLoader tccl = MiscUtil.getContextClassLoader();
		return (tccl != null ? tccl : WebAppBeanDeploymentArchiveUtil.class.getClassLoader());
	}

	public static void logInfo(Set<URL> urls) {
		log.info("Beans.xml files are '{}'", urls);
	}


	/**
	 * Both null and the EMPTY_BEANS_XML singleton (compared by identity) map to
	 * JrBeansXml.EMPTY_BEANS_XML. Any other descriptor not implementing JrBeansXml is logged and
	 * yields null, so getChanges can pass null into BeanDeploymentArchiveChanges.
	 */
	public static JrBeansXml toJrBeansXml(BeansXml beansXml) {
		if (beansXml == BeansXml.EMPTY_BEANS_XML || beansXml == null) {
			return JrBeansXml.EMPTY_BEANS_XML;
		}
		if (beansXml instanceof JrBeansXml) {
			return (JrBeansXml) beansXml;
		}
		log.error("beansXml does not implement JrBeansXml returning null! Actual type: {}", MiscUtil.identityToString(beansXml));
		return null;
	}

	public static String pathsToString(File[] files) {
		return Arrays.asList(files).toString();
	}

	/**
	 * A null array only logs. Otherwise the caller's classes and urls sets are handed to the
	 * scanner together with the directories.
	 */
	public static void jrRescan(File[] files, JrURLScanner scanner, Set<String> classes, Set<URL> urls) {
		if (files != null) {
			if (log.isEnabled()) { // avoid building the messages when logging is off
				log.info("Scanning classpath for annotations " + pathsToString(files));
				log.info("Rescanning BDA " + pathsToString(files));
			}
			scanner.scanDirectories(files, classes, urls);
		} else {
			log.info("No directories to scan for annotations");
		}
	}

	/**
	 * Names first go through FilterUtil.filterClassNames with the loader and beans.xml, and the
	 * survivors are loaded. A ResourceLoadingException or NoClassDefFoundError is swallowed and
	 * reported as one error line, so one bad class does not stop the loop. An existing map entry
	 * with the same name is overwritten.
	 */
	public static void loadNewClasses(Collection<String> classNames, Map<String, Class<?>> loadedClassesByName, ResourceLoader resourceLoader,
																		BeansXml beansXml) {
		classNames = FilterUtil.filterClassNames(classNames, resourceLoader, beansXml);
		Class<?> clazz;
		for (String clazzName : classNames) {
			// The module-info descriptor is not a loadable class, so it is skipped.
			if ("module-info".equals(clazzName)) {
				continue;
			}
			clazz = null;
			try {
				clazz = resourceLoader.classForName(clazzName);
			} catch (ResourceLoadingException ex) {
			} catch (NoClassDefFoundError ex) {
			}
			if (clazz != null) {
				loadedClassesByName.put(clazzName, clazz);
			} else {
				log.error("Class {} is not loadable by ResourceLoader", clazzName);
			}
		}
	}


	/**
	 * Classes are keyed by Class.getName, so a nested class is stored under its binary name such
	 * as Outer$Inner.
	 */
	public static void loadNewClasses(Collection<Class<?>> classes, Map<String, Class<?>> loadedClassesByName) {
		for (Class<?> clazz : classes) {
			loadedClassesByName.put(clazz.getName(), clazz);
		}
	}

	public static void collectClassNames(Collection<Class<?>> classes, Set<String> classNames) {
		for (Class<?> clazz : classes) {
			classNames.add(clazz.getName());
		}
	}


	/**
	 * Each filtered name takes one of three paths. A name already in the map goes to
	 * markChangedIfReloaded, which may add that class to changedClasses. An unknown name with the
	 * WEB-INF.classes. prefix is ignored. Any other name is loaded and added to both newClasses
	 * and the map, so a later call reports it as known rather than new. A class that fails to load
	 * is logged at trace level and appears in neither set.
	 */
	public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive,
																												ResourceLoader resourceLoader, Map<String, Class<?>> loadedClassesByName,
																												BeansXml beansXml, BeansXml previousBeanXml) {
		Set<Class<?>> newClasses = new HashSet<Class<?>>();
		Set<Class<?>> changedClasses = new HashSet<Class<?>>();


		Collection<String> classNames = archive.getBeanClasses();
		classNames = FilterUtil.filterClassNames(classNames, resourceLoader, beansXml);
		Class<?> clazz;
		Class<?> klass;
		for (String clazzName : classNames) {
			if ("module-info".equals(clazzName)) {
				continue;
			}
			klass = loadedClassesByName.get(clazzName);
			if (klass != null) {
				BeanDeploymentArchiveChangedClassFinder.markChangedIfReloaded(changedClasses, klass);
				continue;
			} else {
				if (clazzName.startsWith("WEB-INF.classes.")) {
					continue;
				}
				try {
					clazz = resourceLoader.classForName(clazzName);
					newClasses.add(clazz);
					loadedClassesByName.put(clazzName, clazz);
				} catch (ResourceLoadingException ex) {
					log.trace("got exception while loading " + clazzName, ex);
				} catch (NoClassDefFoundError ex) {
					log.trace("got exception while loading " + clazzName, ex);
				}
			}
		}
		return new BeanDeploymentArchiveChanges(archive, newClasses, changedClasses,
			toJrBeansXml(beansXml), toJrBeansXml(previousBeanXml));
	}


	// wraps the class loader in a ResourceLoader
	public static BeanDeploymentArchiveChanges getChanges(JrBeanDeploymentArchive archive,
																												final ClassLoader classLoader,
																												Map<String, Class<?>> loadedClassesByName,
																												BeansXml beanXml,
																												BeansXml previousBeanXml) {
		// classForName passes initialize=false, so loading for the diff runs no static
		// initializers. A missing class is logged and rethrown as ResourceLoadingException, which
		// the other getChanges catches. getResources returns null after an IOException, and
		// cleanup does nothing.
		ResourceLoader resourceLoader = new ResourceLoader() {

			@Override
			public Class<?> classForName(String name) {
				try {
					return Class.forName(name, false, classLoader);
				} catch (ClassNotFoundException ex) {
					log.warnEcho(null, ex);
					throw new ResourceLoadingException(ex);
				}
			}

			public URL getResource(String name) {
				return classLoader.getResource(name);

			}

			public Collection<URL> getResources(String name) {
				try {
					return Collections.list(classLoader.getResources(name));
				} catch (IOException ex) {
					log.warnEcho(null, ex);
				}
				return null;
			}

			public void cleanup() {

			}
		};
		return getChanges(archive, resourceLoader, loadedClassesByName, beanXml, previousBeanXml);
	}

	/**
	 * When the registry has no ResourceLoader, Weld's DefaultResourceLoader.INSTANCE is installed,
	 * so later lookups on the same registry return that same instance.
	 */
	public static ResourceLoader getResourceLoader(ServiceRegistry serviceRegistry) {
		ResourceLoader resourceLoader = serviceRegistry.get(ResourceLoader.class);
		if (resourceLoader == null) {
			resourceLoader = DefaultResourceLoader.INSTANCE;
			serviceRegistry.add(ResourceLoader.class, resourceLoader);
		}
		return resourceLoader;
	}

}
