package org.zeroturnaround.javarebel.weld;

// Empty: Weld2Plugin only instantiates it, and a resolver could only be handed to the host through SDK members the plug-in never names.
public class SymlinkResolverJava7 {
}
