/*
 * Checks that a BdaClasspathManager watching a directory reports a needed rescan when a .class
 * file under it is added or gets a newer time stamp, and stops reporting it after reset; the test
 * expects other files to be ignored.
 */
package org.zeroturnaround.jrebel.core.weld;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BdaClasspathManagerTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static File write(File file, String content) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    return file;
  }

  @Test
  public void addedOrChangedClassFileNeedsRescanUntilReset() throws Exception {
    File dir = tmp.getRoot();
    File existing = write(new File(dir, "a/B.class"), "b");
    write(new File(dir, "a/notes.txt"), "n");
    BdaClasspathManager manager = new BdaClasspathManager();
    manager.addDir(dir);
    assertFalse(manager.isRescanNeeded());

    write(new File(dir, "a/c/D.class"), "d");
    assertTrue(manager.isRescanNeeded());
    manager.reset();
    assertFalse(manager.isRescanNeeded());

    write(existing, "changed");
    // The time stamp is pushed 2 s ahead so that a rewrite within one file system clock tick still
    // counts as a change.
    existing.setLastModified(existing.lastModified() + 2000);
    assertTrue(manager.isRescanNeeded());
    manager.reset();
    assertFalse(manager.isRescanNeeded());

    write(new File(dir, "a/other.txt"), "o");
    assertFalse(manager.isRescanNeeded());
  }
}
