package org.zeroturnaround.jrebel.weld2.weblogic;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.core.weld.BdaClasspathManager;
import org.zeroturnaround.jrebel.core.weld.BeansXmlMonitor;

/**
 * Rescan state of one WebLogic injection archive: its rebel.xml class path sources, beans.xml
 * monitor and class directories. While a thread is inside the monitor of a companion, archives
 * built and scanned on that thread belong to it.
 */
public class JrInjectionArchiveCompanion {

  private static final String RESCAN_MONITOR_KEY = JrInjectionArchiveCompanion.class.getName() + ".rescan";

  // companions whose monitor this thread is in, innermost first
  private static final ThreadLocal<ArrayDeque<JrInjectionArchiveCompanion>> monitors =
      new ThreadLocal<ArrayDeque<JrInjectionArchiveCompanion>>() {
        @Override
        protected ArrayDeque<JrInjectionArchiveCompanion> initialValue() {
          return new ArrayDeque<JrInjectionArchiveCompanion>();
        }
      };

  private final URL beansXmlUrl;
  final RebelSource[] rebelSources;
  private final BeansXmlMonitor beansXmlMonitor = new BeansXmlMonitor();
  private final BdaClasspathManager bdaClasspathManager = new BdaClasspathManager();
  private JrBeanRescanCallback rescanCallback;

  private JrInjectionArchiveCompanion(URL beansXmlUrl, RebelSource[] rebelSources, File dir) {
    this.beansXmlUrl = beansXmlUrl;
    this.rebelSources = rebelSources;
    beansXmlMonitor.createMonitoredResources(beansXmlUrl);
    for (RebelSource source : rebelSources) {
      if (source.isDir()) {
        bdaClasspathManager.addDir(source);
      }
    }
    if (dir != null) {
      bdaClasspathManager.addDir(dir);
    }
  }

  /**
   * dir is the archive's own directory when it is exploded, otherwise null.
   */
  public static JrInjectionArchiveCompanion createEjbJarCompanion(URL beansXml, RebelSource[] rebelSources, File dir) {
    return new JrInjectionArchiveCompanion(beansXml, rebelSources, dir);
  }

  /**
   * A WEB-INF/beans.xml in a rebel.xml web source is used instead of the archive's beans.xml.
   */
  public static JrInjectionArchiveCompanion createWarCompanion(URL beansXml, RebelSource[] rebelSources, File dir,
      RebelSource[] webSources) throws MalformedURLException {
    URL webBeansXml = WLUtils.findBeansXml(webSources, "WEB-INF/beans.xml");
    return new JrInjectionArchiveCompanion(webBeansXml != null ? webBeansXml : beansXml, rebelSources, dir);
  }

  /**
   * True while addNewClasses runs on this thread.
   */
  public static boolean isRescanning() {
    return MonitorUtil.isActive(RESCAN_MONITOR_KEY);
  }

  public static boolean isMonitorActive() {
    return !monitors.get().isEmpty();
  }

  /**
   * The companion whose monitor this thread entered last, or null.
   */
  public static JrInjectionArchiveCompanion getCompanion() {
    return monitors.get().peek();
  }

  public void setRescanCallback(JrBeanRescanCallback rescanCallback) {
    this.rescanCallback = rescanCallback;
  }

  public void enterMonitor() {
    monitors.get().push(this);
  }

  public void exitMonitor() {
    monitors.get().pop();
  }

  /**
   * Adds the classes of the rebel.xml class path sources that the list lacks.
   */
  @SuppressWarnings("unchecked")
  public void appendRebelClasses(List classNames) {
    Set<Object> present = new HashSet<Object>(classNames);
    for (String path : WLUtils.classPaths(rebelSources)) {
      String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');
      if (present.add(className)) {
        classNames.add(className);
      }
    }
  }

  /**
   * Asks the archive to recompute its bean class names and adds them to classNames.
   */
  @SuppressWarnings("unchecked")
  public void addNewClasses(Set classNames) {
    MonitorUtil.enter(RESCAN_MONITOR_KEY);
    try {
      classNames.addAll(rescanCallback.rescan());
    } finally {
      MonitorUtil.exit(RESCAN_MONITOR_KEY);
    }
  }

  public URL getBeansXMLURL() {
    return beansXmlUrl;
  }

  public BeansXmlMonitor getBeansXMLMonitor() {
    return beansXmlMonitor;
  }

  public boolean isRescanNeeded() {
    return bdaClasspathManager.isRescanNeeded();
  }

  public BdaClasspathManager getBdaClasspathManager() {
    return bdaClasspathManager;
  }

  public void reset() {
    bdaClasspathManager.reset();
  }
}
