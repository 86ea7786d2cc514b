/*
 * Tests the WAR companion's detection of new class files in rebel sources, and the WebLogic
 * archive helper that turns an archive's class names into loaded classes.
 */
package org.zeroturnaround.jrebel.weld2.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jboss.weld.WebAppBeanDeploymentArchiveUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.jrebel.core.weld.JrBeanDeploymentArchive;

public class JrInjectionArchiveCompanionTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A directory source returns its file from getDir and a jar source returns null there; neither
   * lists paths and both accept every path.
   */
  private static RebelSource source(final File file, final boolean dir) {
    return new RebelSource() {
      public File getDir() {
        return dir ? file : null;
      }

      public Set<String> getAllPaths() {
        return Collections.emptySet();
      }

      public boolean acceptPath(String path) {
        return true;
      }

      public boolean isDir() {
        return dir;
      }

      public boolean isJar() {
        return !dir;
      }
    };
  }

  @Test
  public void jarSourceIsSkippedAndNewClassInDirectoryNeedsRescanUntilReset() throws Exception {
    File classes = tmp.newFolder("classes");
    RebelSource[] sources = { source(tmp.newFile("lib.jar"), false), source(classes, true) };
    JrInjectionArchiveCompanion companion = JrInjectionArchiveCompanion.createWarCompanion(null, sources, null, sources);
    // The test expects the jar source to be skipped; the classes folder starts empty, so nothing
    // needs a rescan yet.
    assertFalse(companion.isRescanNeeded());

    new File(classes, "a").mkdirs();
    // One byte, not a valid class file: the new .class path is what the test expects to trigger a
    // rescan.
    Files.write(new File(classes, "a/B.class").toPath(), new byte[] { 1 });
    assertTrue(companion.isRescanNeeded());
    // After reset the same B.class no longer counts as new.
    companion.reset();
    assertFalse(companion.isRescanNeeded());
  }

  /** The class-loader getChanges that the WebLogic archive calls: a name the loader lacks is no new class. */
  @Test
  public void classNameTheLoaderCannotFindIsNeitherNewNorRemembered() {
    // Every method of this proxy returns the same two names: one JDK interface and one class this
    // loader cannot find.
    JrBeanDeploymentArchive archive = (JrBeanDeploymentArchive) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] { JrBeanDeploymentArchive.class },
        (proxy, method, args) -> Arrays.asList("java.lang.Runnable", "a.Missing"));
    Map<String, Class<?>> loaded = new HashMap<String, Class<?>>();
    BeanDeploymentArchiveChanges changes = WebAppBeanDeploymentArchiveUtil.getChanges(archive, getClass().getClassLoader(), loaded, null, null);
    assertEquals(Collections.singleton(Runnable.class), changes.getNewClasses());
    // loaded starts empty and must hold only the name that was found.
    assertEquals(Collections.singleton("java.lang.Runnable"), loaded.keySet());
  }
}
