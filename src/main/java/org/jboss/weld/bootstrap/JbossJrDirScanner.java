/*
 * Gives each caller a per-resource-root handle onto a shared JbossJrDirMasterScanner, which does
 * the scanning and holds the results. getInstance builds a handle and registers the master's
 * classpath directories with a BdaClasspathManager. scan triggers the master's once-per-request
 * rescan and returns a copy of its class names. The class also checks whether a container
 * beans.xml URL is accepted by the classpath sources and converts the master's beans.xml URIs to
 * URLs.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;

public class JbossJrDirScanner {
    final private static Logger log = LoggerFactory.getLogger("Weld2");
    
    private final JbossJrDirMasterScanner masterScanner;
    private final List<File> bdaClasspathManagerDirs;
    private final Set<String> scannedClassNames = new HashSet<String>();
    
    public JbossJrDirScanner(URL resourceRootUrl, File resourceRootFile) {
        masterScanner = JbossJrDirMasterScanner.getInstance(resourceRootUrl, resourceRootFile);
        bdaClasspathManagerDirs = masterScanner.getBdaClasspathManagerDirs();
    }

    /**
     * Returns null when the resource root has no physical file to scan.
     */
    public static JbossJrDirScanner getInstance(URL resourceRootUrl, File resourceRootFile, BdaClasspathManager bdaClasspathManager) {
        // A null file gives a null result instead of a scanner, so callers must check for null.
        if (resourceRootFile == null) {
            return null;
        }
        JbossJrDirScanner scanner = new JbossJrDirScanner(resourceRootUrl, resourceRootFile);
        scanner.populateBdaClasspathManager(bdaClasspathManager);
        return scanner;
    }
    
    public void populateBdaClasspathManager(BdaClasspathManager bdaClasspathManager) {
        // Adds every directory from the master. With no rebel classpath sources, that is the
        // single root directory.
        for (File bdaDir : bdaClasspathManagerDirs) {
            bdaClasspathManager.addDir(bdaDir);
        }
    }
    
    public Set<String> scan() {
        masterScanner.scanIfAppropriate();
        
        // Clear-then-addAll replaces the previous result instead of accumulating. The returned set
        // is a new HashSet, so callers can change it without touching scannedClassNames.
        scannedClassNames.clear();
        scannedClassNames.addAll(masterScanner.getClassNames());
        
        return new HashSet<String>(scannedClassNames);
    }
    
    public boolean isContainerBeansXmlAccepted(URL containerBeansXmlUrl) {
        // Every source must accept the path, and the first rejection returns false. With null
        // sources or an empty array, every URL is accepted.
        if (masterScanner.getRebelClasspathSources() != null) {
            for (RebelSource rebelClasspathSource : masterScanner.getRebelClasspathSources()) {
                if (!rebelClasspathSource.acceptPath(containerBeansXmlUrl.toString())) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public Set<URL> getBeansXmlUrls() {
        Set<URL> result = new HashSet<URL>();
        for (URI uri : masterScanner.getBeansXmlUris()) {
            try {
                // A URI that cannot be converted is logged and skipped, so the result can hold
                // fewer entries than the master's URI set.
                result.add(uri.toURL());
            }
            catch (MalformedURLException e) {
                log.warnEcho("Could not convert beans.xml file URI " + uri.toString() + 
                        " to URL. This file will not be monitored for changes.");
                log.error(e);
            }
        }
        
        return result;
    }
}
