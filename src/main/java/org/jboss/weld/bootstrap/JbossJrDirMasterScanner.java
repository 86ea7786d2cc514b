/*
 * Keeps one shared scanner per resource-root directory, cached in a static map, that rescans the
 * JRebel classpath and web source directories at most once per request on each thread. A
 * registered request listener sets a per-thread flag back to true when a request ends, so the next
 * scanIfAppropriate call on that thread scans again. Scanning and reading the collected class
 * names take the same private lock. When no classpath sources are configured, the root directory
 * itself is scanned and handed out as the only classpath-manager directory.
 */
package org.jboss.weld.bootstrap;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegration;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.weld.JrDirScannerBase;

public class JbossJrDirMasterScanner extends JrDirScannerBase {
    final private static Logger log = LoggerFactory.getLogger("Weld2");

    // A single shared master scanner per resource root.
    private static final Map<File, WeakReference<JbossJrDirMasterScanner>> masterScanners =
            new HashMap<File, WeakReference<JbossJrDirMasterScanner>>();

    /**
     * Starts as TRUE for every thread, so the first call on any thread scans. scanIfAppropriate
     * sets it to FALSE and requestFinally sets it back.
     */
    private final ThreadLocal<Boolean> shouldRescan = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.TRUE;
        }
    };
    /**
     * Private lock guarding both the scan methods and getClassNames, obtained through getLock.
     */
    private final Object mutex = new Object();
    
    /**
     * Either array may be null. Each use checks for null: classpath falls back to rootDir, and web
     * only logs.
     */
    private final RebelSource[] rebelClasspathSources;
    private final RebelSource[] rebelWebSources;

    private final List<File> bdaClasspathManagerDirs;
    private final File rootDir;
    
    /**
     * Runs when a request finishes on the thread that handled it. It re-arms only that thread's
     * flag; other threads keep their own values.
     */
    private final RequestListenerAdapter requestListener = new RequestListenerAdapter() {
        @Override
        public void requestFinally() {
            shouldRescan.set(Boolean.TRUE);
        }
    };
    
    /**
     * Only create calls this. Sources are looked up once here and stay fixed for the scanner's
     * life, as does the derived directory list.
     */
    private JbossJrDirMasterScanner(URL resourceRootUrl, File dir) {
        super(LoggerFactory.getLogger("Weld2"));
        rootDir = dir;
        RebelXmlIntegration rebelXml = RebelXmlIntegrationFactory.getInstance();
        
        rebelClasspathSources = rebelXml.getRebelClassPathSources(resourceRootUrl);
        rebelWebSources = rebelXml.getRebelWebSources(resourceRootUrl);
        
        bdaClasspathManagerDirs = buildBdaClasspathManagerDirs();
    }
    
    /**
     * Lookup and creation share one block synchronized on the map, so two threads asking for the
     * same root get the same instance. If the earlier scanner was collected, getExistingScanner
     * returns null and a new scanner overwrites the stale entry.
     */
    public static JbossJrDirMasterScanner getInstance(URL resourceRootUrl, File resourceRootFile) {
        synchronized (masterScanners) {
            JbossJrDirMasterScanner scanner = getExistingScanner(resourceRootFile);
            if (scanner == null) {
                scanner = create(resourceRootUrl, resourceRootFile);
                masterScanners.put(resourceRootFile, new WeakReference<JbossJrDirMasterScanner>(scanner));
            }
            
            return scanner;
        }
    }
    
    private static JbossJrDirMasterScanner getExistingScanner(File resourceRootFile) {
        WeakReference<JbossJrDirMasterScanner> ref = masterScanners.get(resourceRootFile);
        return (ref != null)? ref.get() : null;
    }
    
    private static JbossJrDirMasterScanner create(URL resourceRootUrl, File dir) {
        log.info("Creating new JbossJrDirMasterScanner for dir : " + dir);
        JbossJrDirMasterScanner scanner = new JbossJrDirMasterScanner(resourceRootUrl, dir);
        // The listener is registered once per newly created scanner, after construction.
        RequestIntegrationFactory.getInstance().addRequestListener(scanner.requestListener.weak);
        return scanner;
    }
    
    /**
     * With two classpath sources the list holds their two directories. With null sources it is
     * just [rootDir]. An empty array gives an empty list.
     */
    private List<File> buildBdaClasspathManagerDirs() {
        List<File> dirs = new ArrayList<File>();
        if (rebelClasspathSources != null) {
            for (RebelSource rebelClasspathSource : rebelClasspathSources) {
                dirs.add(rebelClasspathSource.getDir());
            }
        }
        else {
            dirs.add(rootDir);
        }
        return dirs;
    }
    
    public void scanIfAppropriate() {
        if (!shouldRescan.get().booleanValue()) {
            return;
        }
        
        // Scan at most once per request on this thread
        shouldRescan.set(Boolean.FALSE);
        
        // Classpath and web scans both run under the lock that getClassNames also takes.
        synchronized (getLock()) {
            if (rebelClasspathSources != null) {
                for (RebelSource rebelClasspathSource : rebelClasspathSources) {
                    scan(rebelClasspathSource);
                }
            }
            else {
                // With no classpath sources, the whole resource root directory is scanned.
                scan(rootDir);
                log.info("Rebel classpath sources not found in resource root: {}", rootDir);
            }
            
            if (rebelWebSources != null) {                    
                for (RebelSource source : rebelWebSources) {
                    scanForWebInfBeansXml(source);
                }
            }      
            else {
                log.info("Rebel web sources not found in resource root: {}", rootDir);
            }
        }
    }
    
    public List<File> getBdaClasspathManagerDirs() {
        return bdaClasspathManagerDirs;
    }
    
    public RebelSource[] getRebelClasspathSources() {
        return rebelClasspathSources;
    }
    
    public Set<URI> getBeansXmlUris() {
        return beansXmlUris;
    }
    
    @Override
    public Set<String> getClassNames() {
        // Read under the same lock as scanning.
        synchronized (getLock()) {
            return super.getClassNames();
        }
    }
    
    private Object getLock() {
        return mutex;
    }
}
