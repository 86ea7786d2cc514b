package org.jboss.weld.bootstrap;

import java.util.Map;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

/**
 * Exposes the map from bean archives to their deployments.
 */
public interface JrBeanDeploymentArchiveMapping {

  Map<BeanDeploymentArchive, BeanDeployment> getBeanDeployments();
}
