package org.zeroturnaround.jrebel.core.weld.deployment;

import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

/**
 * Weld's environment bean archive, whose rescanning is done by a WeldBeanDeploymentArchiveUtil.
 */
public interface JrWeldBeanDeploymentArchive extends JrBeanDeploymentArchive {

  void setWeldBeanDeploymentArchiveUtil(Object helper);
}
