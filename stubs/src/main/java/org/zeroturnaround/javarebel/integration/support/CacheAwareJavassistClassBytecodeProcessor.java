/* Stand-in for the host agent's SDK: a Javassist processor whose output may be cached under a key. */
package org.zeroturnaround.javarebel.integration.support;

import javassist.ClassPool;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /** What the patched bytes depend on besides the input class; by default nothing. */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.withKey("");
  }

  /** A processor that leaves a class alone that this protection already patched once. */
  public ClassBytecodeProcessor withDuplicatePatchingProtection() {
    return (cl, bytecode, implicitImports) -> process(cl, bytecode, implicitImports, true);
  }

  public static class CachingPolicy {
    public static final CachingPolicy NEVER = new CachingPolicy(null);

    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    /** The cache key, or null if the output must not be cached. */
    public String getKey() {
      return key;
    }

    public static CachingPolicy withKey(String key) {
      return new CachingPolicy(key);
    }

    /** Keyed on which of the classes exist in the pool. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      StringBuilder key = new StringBuilder();
      for (String name : classNames) {
        key.append(name).append(cp.getOrNull(name) != null ? "+" : "-").append(';');
      }
      return new CachingPolicy(key.toString());
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      StringBuilder key = new StringBuilder();
      for (boolean flag : flags) {
        key.append(flag ? '1' : '0');
      }
      return new CachingPolicy(key.toString());
    }
  }
}
