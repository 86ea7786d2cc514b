/*
 * Checks that the plug-in's dependency check passes when both probed Weld classes resolve and
 * fails when either is hidden.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;

public class Weld2PluginTest {

  /**
   * Every lookup returns this test's own class file except the missing name, which gets null;
   * allBut(null) hides nothing.
   */
  private static ClassResourceSource allBut(final String missing) {
    final URL found = Weld2PluginTest.class.getResource("Weld2PluginTest.class");
    return className -> className.equals(missing) ? null : found;
  }

  @Test
  public void checkDependenciesNeedsBothWeldClasses() {
    Weld2Plugin plugin = new Weld2Plugin();
    assertTrue(plugin.checkDependencies(null, allBut(null)));
    assertFalse(plugin.checkDependencies(null, allBut("org.jboss.weld.Container")));
    assertFalse(plugin.checkDependencies(null, allBut("org.jboss.weld.bootstrap.ConcurrentBeanDeployer")));
  }
}
