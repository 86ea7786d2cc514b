/*
 * Checks whether a container archive has rebel sources configured for its file and, if so,
 * replaces it with a javassist subclass proxy driven by an ArchiveProxyHandler that merges those
 * sources into the archive. resolveToUrl later pulls the handler back out of such a proxy to map a
 * path to a source URL. Two helpers remove duplicates from lists in place.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodFilter;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory;
import org.zeroturnaround.bundled.javassist.util.proxy.ProxyObject;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class GlassfishUtil {

    private static final Logger log = LoggerFactory.getLogger("Weld2");

    /**
     * Every method except finalize is routed to the handler, so finalize on a proxy is not
     * forwarded to the target.
     */
    static class ArchiveProxyFactory extends ProxyFactory {
        public ArchiveProxyFactory() {
            setFilter(new MethodFilter() {
                public boolean isHandled(Method m) {
                    return !m.getName().equals("finalize");
                }
            });
        }
    }

    /**
     * Returns archive unchanged when no classpath or web sources exist for its file, or when
     * anything throws, such as a URI that is not a file URI. Classpath sources precede web
     * sources, so they win in lookups.
     */
    public static Object wrapIfManaged(Object archive, URI archiveUri) {
        try {
            File archiveFile = new File(archiveUri);
            RebelSource[] classpathRebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(
                archiveFile);
            RebelSource[] rebelWebSources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources(archiveFile);
            if ((classpathRebelSources == null || classpathRebelSources.length == 0)
                    && (rebelWebSources == null || rebelWebSources.length == 0)) {
                return archive;
            }
            List<RebelSource> list = new ArrayList<RebelSource>();
            if (classpathRebelSources != null) {
                list.addAll(Arrays.asList(classpathRebelSources));
            }
            if (rebelWebSources != null) {
                list.addAll(Arrays.asList(rebelWebSources));
            }
            return createProxy(archive, createArchiveProxyHandler(archive, list.toArray(new RebelSource[list.size()])));
        } catch (Exception e) {
            log.errorEcho(e);
            return archive;
        }
    }

    /**
     * The proxy is a new subclass instance made by its no-argument constructor, so its own fields
     * are not archive's; calls reach the real archive only through the handler's target.
     */
    private static Object createProxy(Object archive, ArchiveProxyHandler archiveProxyHandler) {
        try {
            ArchiveProxyFactory factory = new ArchiveProxyFactory();
            factory.setSuperclass(archive.getClass());
            Object proxy = factory.createClass().newInstance();
            ((ProxyObject) proxy).setHandler(archiveProxyHandler);
            return proxy;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return archive;
    }

    private static ArchiveProxyHandler createArchiveProxyHandler(Object archive, RebelSource[] rebelSources) {
        return new ArchiveProxyHandler(archive, rebelSources);
    }

    /**
     * Gives null when the object has no handler field, such as an archive wrapIfManaged returned
     * unchanged.
     */
    public static URL resolveToUrl(Object wrappedArchive, String path) {
        try {
            // the javassist proxy keeps its method handler in a field named "handler"
            Field field = wrappedArchive.getClass().getDeclaredField("handler");
            field.setAccessible(true);
            ArchiveProxyHandler handler = (ArchiveProxyHandler) field.get(wrappedArchive);
            return handler.resolveToRebelUrl(path);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
            log.error(e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> removeDuplicates(List<T> list) {
        Set set = new LinkedHashSet();
        set.addAll(list);
        list.clear();
        list.addAll(set);
        return list;
    }

    @SuppressWarnings("unchecked")
    public static List<BeanDeploymentArchive> removeDuplicateBDAs(List<BeanDeploymentArchive> list) {
        ArrayList<BeanDeploymentArchive> tempList = new ArrayList<BeanDeploymentArchive>(list.size());

        Set idSet = new HashSet();
        for (BeanDeploymentArchive bda : list) {
            if (!idSet.contains(bda.getId())) {
                tempList.add(bda);
                idSet.add(bda.getId());
            }
        }
        
        list.clear();
        list.addAll(tempList);
        return list;
    }
}
