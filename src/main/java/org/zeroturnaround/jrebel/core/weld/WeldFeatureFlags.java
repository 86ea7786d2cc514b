package org.zeroturnaround.jrebel.core.weld;

/**
 * Switches read once from system properties.
 */
public class WeldFeatureFlags {

  /**
   * -Drebel.weld.disable_scanning=true stops rescanning bean archives for new classes and beans.xml
   * changes; changed classes still reload.
   */
  public static final boolean DISABLE_SCANNING = Boolean.getBoolean("rebel.weld.disable_scanning");
}
