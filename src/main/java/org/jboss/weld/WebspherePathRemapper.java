/*
 * Resolves a resource path to a file URL using the JRebel sources configured for a resources
 * directory and a binaries directory. The constructor gathers classpath and web sources for both
 * paths into one array, and remap walks that array in order, returning the URL of the first
 * existing file that a source accepts, or null.
 */
package org.jboss.weld;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;

public class WebspherePathRemapper {

	private static final Logger log = LoggerFactory.getLogger("Weld2");
	
	private final RebelSource[] sources;
	
	
	/**
	 * Sources are collected in a fixed order: resources classpath, resources web, binaries
	 * classpath, binaries web. That order sets the priority remap uses when several sources hold
	 * the same path.
	 */
	public WebspherePathRemapper(String resourcesPath, String binariesPath) {
        List<RebelSource> sources = new ArrayList<RebelSource>();
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(resourcesPath)));
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(resourcesPath)));
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(binariesPath)));
        addAll(sources, RebelXmlIntegrationFactory.getInstance().getRebelWebSources(new File(binariesPath)));
        
        log.info(String.format("%s[%s; %s; %s]", getClass().getName(), resourcesPath, binariesPath, sources));
        
        this.sources = sources.toArray(new RebelSource[0]);
	}
	
	/**
	 * A null array from the factory is skipped, so a directory with no configured sources adds
	 * nothing.
	 */
	private void addAll(List<RebelSource> sources, RebelSource[] rebelSources) {
		if (rebelSources != null) {
			sources.addAll(Arrays.asList(rebelSources));
		}
	}
	
	public URL remap(String resource) {
        for (RebelSource source : sources) {
            try {
            	if (!source.acceptPath(resource)) continue;
            	File file = new File(source.getDir(), resource);
            	// Only regular files match, so a directory with the resource's name falls through
            	// to the next source.
            	if (file.isFile()) {
            		return file.toURI().toURL();	
            	}
            } catch (MalformedURLException e) {
            	log.error("source: " + source + "; resource: " + resource, e);
            }
        }
        return null;
	}
}
