package org.jboss.weld.bootstrap;

import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChanges;

/**
 * A bean deployer environment that deploys only the classes of a rescan's changes while they are
 * set.
 */
public interface JrBeanDeployerEnvironment {

  void resetDisposerMethodData();

  void setBeanDeploymentArchiveChanges(BeanDeploymentArchiveChanges changes);
}
