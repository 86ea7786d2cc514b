package org.jboss.weld;

import java.util.ArrayList;
import java.util.Collection;

import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.bootstrap.spi.Filter;
import org.jboss.weld.bootstrap.spi.Metadata;
import org.jboss.weld.bootstrap.spi.Scanning;
import org.jboss.weld.metadata.FilterPredicate;
import org.jboss.weld.metadata.ScanningPredicate;
import org.jboss.weld.resources.spi.ResourceLoader;
import org.jboss.weld.util.Predicate;

/**
 * Applies the &lt;scan&gt; include and exclude filters of a beans.xml to class names, with Weld's
 * own predicates, as Weld does when it deploys an archive.
 */
public class FilterUtil {

  /**
   * Without a beans.xml or a scanning element the names are returned as they are.
   */
  public static Collection<String> filterClassNames(Collection<String> classNames, ResourceLoader resourceLoader,
      BeansXml beansXml) {
    if (beansXml == null || beansXml.getScanning() == null) {
      return classNames;
    }
    Scanning scanning = beansXml.getScanning();
    ScanningPredicate<String> predicate = new ScanningPredicate<String>(
        toPredicates(scanning.getIncludes(), resourceLoader), toPredicates(scanning.getExcludes(), resourceLoader));
    Collection<String> result = new ArrayList<String>();
    for (String className : classNames) {
      if (predicate.test(className)) {
        result.add(className);
      }
    }
    return result;
  }

  private static Collection<Predicate<String>> toPredicates(Collection<Metadata<Filter>> filters,
      ResourceLoader resourceLoader) {
    Collection<Predicate<String>> result = new ArrayList<Predicate<String>>();
    if (filters != null) {
      for (Metadata<Filter> filter : filters) {
        result.add(new FilterPredicate(filter, resourceLoader));
      }
    }
    return result;
  }
}
