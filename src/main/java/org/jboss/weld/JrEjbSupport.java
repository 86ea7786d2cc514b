package org.jboss.weld;

/**
 * Defines method for jrescan in the application.
 */
public interface JrEjbSupport{

	/**
	 * Gives access to the EJB descriptors that JRebel rescans update.
	 */
	public JrEJbDescriptors getEjbDescriptors();
}
