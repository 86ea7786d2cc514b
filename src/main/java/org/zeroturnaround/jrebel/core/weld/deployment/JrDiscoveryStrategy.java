package org.zeroturnaround.jrebel.core.weld.deployment;

import java.util.Set;

/**
 * A Weld discovery strategy that can run its discovery again.
 */
public interface JrDiscoveryStrategy {

  Set<JrWeldBeanDeploymentArchive> jrPerformDiscovery();

  Class<?> jrClassForName(String name);
}
