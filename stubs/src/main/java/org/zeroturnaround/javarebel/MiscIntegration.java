/* Stand-in for the host agent's SDK: per-thread, nesting resource-monitoring scopes. */
package org.zeroturnaround.javarebel;

import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class MiscIntegration {
  /** MonitorUtil keys, active while servlet context or archive resource lookups are monitored. */
  public static final String SERVLET_CONTEXT_RESOURCE_MONITOR = "servlet-context-resource-monitor";
  public static final String RESOURCE_MONITOR = "resource-monitor";

  public void enterServletContextResourceMonitor() {
    MonitorUtil.enter(SERVLET_CONTEXT_RESOURCE_MONITOR);
  }

  public void exitServletContextResourceMonitor() {
    MonitorUtil.exit(SERVLET_CONTEXT_RESOURCE_MONITOR);
  }

  public void enterResourceMonitor() {
    MonitorUtil.enter(RESOURCE_MONITOR);
  }

  public void exitResourceMonitor() {
    MonitorUtil.exit(RESOURCE_MONITOR);
  }
}
