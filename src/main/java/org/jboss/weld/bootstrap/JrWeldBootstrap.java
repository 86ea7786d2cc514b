/*
 * Gives rescanning code a bootstrap's deployment, its archive-to-deployment map, bean deployment
 * and end of initialization.
 */
package org.jboss.weld.bootstrap;

import java.util.Map;

import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.Deployment;

/**
 * The Weld bootstrap members a rescan needs.
 */
public interface JrWeldBootstrap {

  Deployment jrGetDeployment();

  void jrDeployBeans();

  Map<BeanDeploymentArchive, BeanDeployment> jrGetBdMap();

  void endInitialization();
}
