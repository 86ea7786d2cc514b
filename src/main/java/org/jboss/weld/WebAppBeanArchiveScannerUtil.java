/*
 * Helps bean archive scanning include directories mapped by rebel.xml: getRebelPaths turns a file
 * into its class path source directories. scanFile adds the file and those directories to a
 * JrBeanArchiveBuilder.
 */
package org.jboss.weld;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.zeroturnaround.jrebel.core.weld.deployment.JrBeanArchiveBuilder;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class WebAppBeanArchiveScannerUtil {

    private static final Logger jrLog = LoggerFactory.getLogger("Weld2");

    public static Collection<File> getRebelPaths(File file) {
        RebelSource[] rebelDirs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
        jrLog.trace("{} mapped to following rebelDirs: {}", file, rebelDirs);
        // LinkedHashSet drops duplicate directories and keeps source order. A null source array
        // gives an empty set, not null.
        Collection<File> paths = new LinkedHashSet<>();
        if (rebelDirs != null) {
            for (RebelSource src : rebelDirs) {
                paths.add(src.getDir());
            }
        }
        return paths;
    }

    public static void scanFile(File file, Collection<File> rebelFiles, Object builder) {
        // Builders of any other type are ignored without logging.
        if (!(builder instanceof JrBeanArchiveBuilder)) {
            return;
        }
        
        JrBeanArchiveBuilder jbab = (JrBeanArchiveBuilder) builder;
        // The original file is added before the mapped directories.
        jbab.jrAddScanned(file);
        for (File f : rebelFiles) {
            jbab.jrAddScanned(f);
        }
    }

}
