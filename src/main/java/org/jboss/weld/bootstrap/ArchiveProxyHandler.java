/*
 * Intercepts calls on a proxied archive so that files in its rebel source directories or jars
 * appear to belong to the archive. invoke answers exists and entries from the sources and forwards
 * every other call to the wrapped target by reflection. Sub-archives from getSubArchive go back
 * through GlassfishUtil.wrapIfManaged, so nested archives can be proxied too.
 * GlassfishUtil.resolveToUrl reads this handler out of the proxy to reach resolveToRebelUrl.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;

class ArchiveProxyHandler implements MethodHandler {
    private static final Logger log = LoggerFactory.getLogger("Weld2");
    private final RebelSource[] rebelSources;
    Object target;

    ArchiveProxyHandler(Object target, RebelSource[] rebelSources) {
        this.target = target;
        this.rebelSources = rebelSources;
    }

    /**
     * thisMethod is the method of the archive's class, so invoking it on target runs the real
     * archive's code rather than the proxy again.
     */
    public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
        if ("exists".equals(thisMethod.getName())) {
            boolean exists = exists((String) args[0]);
            // Only a positive answer returns here; when no source holds the name, control falls
            // through to the target's own exists.
            if (exists) {
                return exists;
            }
        } else if ("entries".equals(thisMethod.getName())) {
            // Source entries come first and the target's are appended; the LinkedHashSet drops
            // names found in both.
            Set<String> items = entries();
            items.addAll(Collections.list((Enumeration) thisMethod.invoke(target, args)));

            return Collections.enumeration(items);
        } else if ("getSubArchive".equals(thisMethod.getName())) {
            Object archive = thisMethod.invoke(target, args);
            // If getArchiveURI yields null, new File(null) throws inside wrapIfManaged, whose
            // catch returns the sub-archive unwrapped.
            return GlassfishUtil.wrapIfManaged(archive, getArchiveURI(archive));
        }
        return thisMethod.invoke(target, args);
    }

    public boolean exists(String name) throws IOException {
        for (RebelSource rebelSource : rebelSources) {
            name = name.replace('/', File.separatorChar);
            File input = new File(rebelSource.getDir(), name);
            if (input.exists()) {
                return true;
            }
        }
        return false;
    }

    public Set<String> entries() {
        Set<String> names = new LinkedHashSet<String>();

        for (RebelSource rebelSource : rebelSources) {
            getListOfFiles(rebelSource.getDir(), names, rebelSource.getDir());
        }

        return names;
    }

    /**
     * Recursively adds each path relative to archive with '/' separators, directories included
     * without a trailing slash: for archive /src/classes and entry /src/classes/a/B.class, cutting
     * the archive path plus one separator gives a/B.class.
     */
    void getListOfFiles(File directory, Set<String> files, File archive) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] fileList = directory.listFiles();
        if (fileList == null) {
            return;
        }
        for (File entry : fileList) {
            String fileName = entry.getAbsolutePath().substring(archive.getAbsolutePath().length() + 1);
            fileName = fileName.replace(File.separatorChar, '/');
            if (!entry.isDirectory()) {
                // Only the root manifest is skipped, since the whole relative path is compared.
                if (!fileName.equals("META-INF/MANIFEST.MF")) {
                    files.add(fileName);
                }
            } else {
                files.add(fileName);
                getListOfFiles(entry, files, archive);
            }
        }
    }

    /**
     * The first source holding name gives a file URL for a directory or a jar: URL with a '!/'
     * entry separator for a jar; a URL that fails to build is logged and the next source tried,
     * and null means none matched.
     */
    public URL resolveToRebelUrl(String name) {
        for (RebelSource rebelSource : rebelSources) {
            name = name.replace('/', File.separatorChar);
            File input = new File(rebelSource.getDir(), name);
            if (input.exists()) {
                if (rebelSource.isDir()) {
                    File file = new File(rebelSource.getDir(), name);
                    try {

                        return file.toURI().toURL();
                    } catch (MalformedURLException e) {
                        log.debug("Failed to expand archive {} URI to URL", file);
                        log.error(e);
                    }
                } else if (rebelSource.isJar()) {
                    try {
                        return new URL("jar:" + rebelSource.getDir().toURI() + "!/" + name.replace(File.separatorChar, '/'));
                    } catch (MalformedURLException e) {
                        log.debug("Failed to expand archive {} URI to URL", input);
                        log.error(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * getDeclaredMethod sees only methods declared on the archive's exact class, not inherited
     * ones; any reflection failure is logged and gives null.
     */
    private static URI getArchiveURI(Object archive) {
        try {
            Method getURI = archive.getClass().getDeclaredMethod("getURI");
            return (URI) getURI.invoke(archive);
        } catch (NoSuchMethodException e) {
            logReflectionError(archive, e);
        } catch (InvocationTargetException e) {
            logReflectionError(archive, e);
        } catch (IllegalAccessException e) {
            logReflectionError(archive, e);
        }
        return null;
    }

    private static void logReflectionError(Object archive, Exception e) {
        log.debug("Error calling method getURI on archive {}", archive);
        log.error(e);
    }
}
