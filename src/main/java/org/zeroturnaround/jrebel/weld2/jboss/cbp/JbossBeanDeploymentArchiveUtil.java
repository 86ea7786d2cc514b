/*
 * Static helpers used by the injected _scan. One picks the beans.xml for a rescanned archive; the
 * other decides which scanned class names join the archive's bean classes.
 */
package org.zeroturnaround.jrebel.weld2.jboss.cbp;

import java.net.URL;
import java.util.Set;

import org.jboss.weld.bootstrap.JbossJrDirScanner;
import org.jboss.weld.bootstrap.spi.BeanDiscoveryMode;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.xml.BeansXmlParser;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.jrebel.core.weld.BeansXmlMonitor;
import org.zeroturnaround.jrebel.core.weld.JrBeanArchiveProcessor;

public class JbossBeanDeploymentArchiveUtil {

  private final static Logger log = LoggerFactory.getLogger("Weld2");

  /**
   * URLs found by the scanner take precedence: a single URL is parsed alone, and several are
   * parsed together. Failing that, the container's beans.xml is used only if it is non-null and
   * the scanner accepts it. Each chosen source is registered with the monitor. With neither, the
   * given beansXml is returned unchanged.
   */
  public static BeansXml processBeansXml(JbossJrDirScanner scanner, BeansXmlMonitor monitor, BeansXml beansXml, URL containerBeansXmlUrl) {
    Set<URL> beansXmlUrls = scanner.getBeansXmlUrls();

    log.trace("Bean.xml URLs are {}", beansXmlUrls);

    if (!beansXmlUrls.isEmpty()) {
      beansXml = beansXmlUrls.size() == 1
                ? new BeansXmlParser().parse(beansXmlUrls.iterator().next())
                : new BeansXmlParser().parse(beansXmlUrls);
      monitor.createMonitoredResources(beansXmlUrls);
    } else if (containerBeansXmlUrl != null && scanner.isContainerBeansXmlAccepted(containerBeansXmlUrl)) {
      beansXml = new BeansXmlParser().parse(containerBeansXmlUrl);
      monitor.createMonitoredResources(containerBeansXmlUrl);
    }
    
    return beansXml;
  }

  /**
   * Names already in beanClasses are skipped. By precedence the test is (ALL and (beans.xml
   * present, or not implicit, or an implicit bean class)) or (ANNOTATED and an implicit bean
   * class); other modes accept nothing. For example, in an implicit archive with no beans.xml,
   * class Foo outside the implicit set gives mode ALL, fails every branch, and is rejected.
   */
  public static void processClasses(Set<String> scannedClassNames, BeansXml beansXml, Object deploymentUnit, JrBeanArchiveProcessor processor, Set<String> beanClasses, boolean implicit) {
    BeanDiscoveryMode mode = BeanDiscoveryMode.ALL;
    if (beansXml != null) {
      mode = beansXml.getBeanDiscoveryMode();
    }

    log.info("Bean discovery mode is {}", mode);
    
    // Computed once per call, even when the mode makes the implicit set irrelevant.
    Set<String> implicitBeanClasses = processor.jrGetImplicitBeanClasses(deploymentUnit);
    for (String className : scannedClassNames) {
      if (!beanClasses.contains(className)) {
        if (BeanDiscoveryMode.ALL.equals(mode) && (beansXml != null || !implicit || implicitBeanClasses.contains(className))
            || (BeanDiscoveryMode.ANNOTATED.equals(mode)) && implicitBeanClasses.contains(className)) {
          log.info("Found new bean class: {}, Discovery mode: {}", className, mode);
          // Mutates the caller's set; the archive's beanClasses grows in place.
          beanClasses.add(className);
        } else {
          log.info("Found new bean class {} but not using it", className);
        }
      }
    }
  }
}
