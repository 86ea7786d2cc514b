package org.zeroturnaround.jrebel.weld2.weblogic;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * WebLogic's injection archive info, with the rebel.xml class path sources of its archive.
 */
public interface JrInjectionArchiveInfo {

  RebelSource[] getRebelSources();
}
