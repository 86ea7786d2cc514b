package org.zeroturnaround.jrebel.core.weld.deployment;

import java.io.File;
import java.util.Collection;

/**
 * Records the directories a bean archive builder was built from.
 */
public interface JrBeanArchiveBuilder {

  void jrAddScanned(File file);

  Collection<File> jrGetScanned();
}
