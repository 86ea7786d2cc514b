package org.zeroturnaround.jrebel.weld2.weblogic;

/**
 * A WebLogic injection archive with rescan state.
 */
public interface JrInjectionArchive {

  JrInjectionArchiveCompanion getCompanion();
}
