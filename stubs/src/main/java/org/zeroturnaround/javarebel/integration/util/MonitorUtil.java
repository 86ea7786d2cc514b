/* Stand-in for the host agent's SDK: per-thread, re-entrant flags by key. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> DEPTH = ThreadLocal.withInitial(HashMap::new);

  public static void enter(String key) {
    DEPTH.get().merge(key, 1, Integer::sum);
  }

  /** Pairs with enter; the key is inactive again once every enter has been exited. */
  public static void exit(String key) {
    DEPTH.get().computeIfPresent(key, (k, depth) -> depth > 1 ? depth - 1 : null);
  }

  public static boolean isActive(String key) {
    return DEPTH.get().containsKey(key);
  }
}
