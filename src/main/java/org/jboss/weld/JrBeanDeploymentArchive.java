/*
 * Extends the Weld bean deployment archive contract with rescan, beans.xml monitor access,
 * rescannable check and processed callback.
 */
package org.jboss.weld;

import org.jboss.weld.bootstrap.BeansXmlMonitor;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;

public interface JrBeanDeploymentArchive extends BeanDeploymentArchive {
	public void __rescan();

	public BeansXmlMonitor __getBeansXmlMonitor();

	public boolean __isRescannable();

	public void __processed();
}
