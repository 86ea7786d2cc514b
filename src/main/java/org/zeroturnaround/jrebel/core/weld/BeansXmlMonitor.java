package org.zeroturnaround.jrebel.core.weld;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Watches beans.xml files by time stamp. Only file: URLs can be watched; others are ignored.
 * Each question is answered against the stamps it last saw itself, so a change triggers one
 * rescan (isBeansXmlModified) and one re-parse (isBeansXmlChangedForRescan), whichever is asked
 * first.
 */
public class BeansXmlMonitor {

  public static final BeansXmlMonitor EMPTY_MONITOR = new BeansXmlMonitor() {
    @Override
    public void createMonitoredResources(URL url) {
    }
  };

  private final Map<File, Long> modifiedStamps = new HashMap<File, Long>();

  private final Map<File, Long> rescanStamps = new HashMap<File, Long>();

  /**
   * Called when the file has just been read, so its present stamp is recorded for both questions.
   * Null is ignored.
   */
  public void createMonitoredResources(URL url) {
    if (url != null && ResourceUtils.isFileURL(url)) {
      File file = ResourceUtils.getFile(url);
      modifiedStamps.put(file, file.lastModified());
      rescanStamps.put(file, file.lastModified());
    }
  }

  public void createMonitoredResources(Collection<URL> urls) {
    for (URL url : urls) {
      createMonitoredResources(url);
    }
  }

  /**
   * True when a watched file changed since the last call; decides whether an archive is rescanned.
   */
  public boolean isBeansXmlModified() {
    return update(modifiedStamps);
  }

  /**
   * True when a watched file changed since the last call; decides whether getChanges re-parses
   * beans.xml. A re-parse also satisfies the rescan trigger for the same change.
   */
  public boolean isBeansXmlChangedForRescan() {
    boolean changed = update(rescanStamps);
    modifiedStamps.putAll(rescanStamps);
    return changed;
  }

  private static boolean update(Map<File, Long> stamps) {
    boolean changed = false;
    for (Map.Entry<File, Long> entry : stamps.entrySet()) {
      long stamp = entry.getKey().lastModified();
      if (stamp != entry.getValue()) {
        entry.setValue(stamp);
        changed = true;
      }
    }
    return changed;
  }
}
