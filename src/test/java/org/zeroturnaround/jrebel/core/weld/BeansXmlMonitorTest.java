/*
 * Checks that BeansXmlMonitor reports a newer beans.xml time stamp to isBeansXmlModified and to
 * isBeansXmlChangedForRescan once each, so that a second call returns false.
 */
package org.zeroturnaround.jrebel.core.weld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeansXmlMonitorTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void timeStampChangeIsReportedOnceToEachQuestion() throws Exception {
    File beansXml = tmp.newFile("beans.xml");
    BeansXmlMonitor monitor = new BeansXmlMonitor();
    monitor.createMonitoredResources(Collections.singleton(beansXml.toURI().toURL()));
    assertFalse(monitor.isBeansXmlModified());
    assertFalse(monitor.isBeansXmlChangedForRescan());

    // The 2 s step makes the new time stamp differ even where the file system records modification
    // times coarsely.
    beansXml.setLastModified(beansXml.lastModified() + 2000);
    assertTrue(monitor.isBeansXmlModified());
    assertFalse(monitor.isBeansXmlModified());
    assertTrue(monitor.isBeansXmlChangedForRescan());
    assertFalse(monitor.isBeansXmlChangedForRescan());

    // a re-parse also settles the rescan trigger
    beansXml.setLastModified(beansXml.lastModified() + 2000);
    // The questions are asked in the opposite order here, and once the rescan question has seen
    // the change, isBeansXmlModified is expected to report nothing.
    assertTrue(monitor.isBeansXmlChangedForRescan());
    assertFalse(monitor.isBeansXmlModified());
  }
}
