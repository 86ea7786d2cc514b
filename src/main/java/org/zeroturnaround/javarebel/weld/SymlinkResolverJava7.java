package org.zeroturnaround.javarebel.weld;

/**
 * Weld2Plugin only instantiates it. It has no work of its own in this plug-in: handing a symlink
 * resolver to the host would take SDK members the plug-in never names.
 */
public class SymlinkResolverJava7 {
}
