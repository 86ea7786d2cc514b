package org.jboss.weld.bootstrap;

/**
 * A bean deployment that can apply a changed beans.xml and new EJB descriptors.
 */
public interface JrBeanDeployment {

  void jrUpdateBeansXml();

  void jrUpdateEjbs();
}
