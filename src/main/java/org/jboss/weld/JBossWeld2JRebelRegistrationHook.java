/*
 * Registers a request listener with Weld2Reloader for each web application whose Weld bean manager
 * can be found. The constructor looks the BeanManager up in JNDI, first under
 * java:comp/BeanManager and then under java:comp/env/BeanManager. It unwraps the result to
 * BeanManagerImpl and keeps it in a final field. contextInitialized later passes that manager and
 * the servlet context to Weld2Reloader.
 */
package org.jboss.weld;

import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;

import org.jboss.weld.bean.builtin.BeanManagerProxy;
import org.jboss.weld.manager.BeanManagerImpl;
import org.jboss.weld.servlet.api.helpers.AbstractServletListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.jrebel.weld2.Weld2Reloader;

public class JBossWeld2JRebelRegistrationHook extends AbstractServletListener {

	private static final Logger LOG = LoggerFactory.getLogger("Weld2");

	private final BeanManagerImpl beanManager;

	public JBossWeld2JRebelRegistrationHook() {
		// The lookup runs once, at construction, so the field stays null for the listener's
		// lifetime if both JNDI names fail.
		beanManager = lookupBeanManager();
	}

	private BeanManagerImpl lookupBeanManager() {
		try {
			InitialContext initialContext = new InitialContext();
			BeanManager manager = (BeanManager) initialContext.lookup("java:comp/BeanManager");
			return tryUnwrap(manager);
		} catch (NamingException e) {
			// Reached only when the first name is not bound. A second failure is logged and yields
			// null.
			try {
				InitialContext initialContext = new InitialContext();
				BeanManager manager = (BeanManager) initialContext.lookup("java:comp/env/BeanManager");
				return tryUnwrap(manager);
			} catch (NamingException ex) {
				LOG.error("Can't find beanManager.", ex);
				return null;
			}
		}
	}

	private static BeanManagerImpl tryUnwrap(BeanManager manager) {
		try {
			return BeanManagerProxy.unwrap(manager);
		} catch (IllegalArgumentException e) {
			LOG.error("Can't unwrap manager " + manager, e);
			// When the proxy unwrap rejects the argument, a manager that already is a
			// BeanManagerImpl is used as is. Any other type gives null.
			if (manager instanceof BeanManagerImpl) {
				return (BeanManagerImpl) manager;
			}
		}
		return null;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		if (beanManager != null) {
			// The cast requires the container's servlet context to implement RebelServletContext.
			Weld2Reloader.addRequestListener((RebelServletContext) sce.getServletContext(), beanManager);
		} else {
			LOG.warn("Can't add requestListener (beanManager == null) for servletContext {}", sce.getServletContext());
		}
	}
}
