package org.zeroturnaround.jrebel.core.weld;

import java.util.Collection;

/**
 * A bean deployment archive that can be rescanned for new and changed classes. The processors add
 * it to the archive classes of Weld and of the servers.
 */
public interface JrBeanDeploymentArchive {

  String getId();

  Collection<String> getBeanClasses();

  BdaClasspathManager getBdaClasspathManager();

  boolean jrIsRescannable();

  boolean isRescanNeeded();

  void rescanFinished();

  void jrRescan();

  BeansXmlMonitor jrGetBeansXmlMonitor();

  BeanDeploymentArchiveChanges getChanges();
}
