/*
 * Declares setters that attach a resource root, beans.xml file and deployment unit, each typed as
 * Object, to an archive.
 */
package org.jboss.weld.bootstrap;

import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

public interface JrJbossBeanDeploymentArchive extends JrBeanDeploymentArchive {

    void jrSetResourceRoot(Object resourceRoot);

    void jrSetBeansXmlFile(Object beansXmlFile);

    void jrSetDeploymentUnit(Object deploymentUnit);
}
