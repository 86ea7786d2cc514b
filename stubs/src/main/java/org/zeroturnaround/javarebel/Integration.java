/* Stand-in for the host agent's SDK: the integration registry (processors, resources, loader listeners). */
package org.zeroturnaround.javarebel;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class Integration {
  /** A processor registered for one class name. */
  public static final class Registration {
    /** The loader given at registration (the plug-in's), or null. */
    public final ClassLoader loader;
    public final ClassBytecodeProcessor processor;
    public final Collection<String> implicitImports;

    Registration(ClassLoader loader, ClassBytecodeProcessor processor, Collection<String> implicitImports) {
      this.loader = loader;
      this.processor = processor;
      this.implicitImports = implicitImports;
    }

    public byte[] process(ClassLoader cl, byte[] bytecode) throws Exception {
      return processor.process(cl, bytecode, implicitImports);
    }
  }

  /** By binary class name (Outer$Inner). */
  private final Map<String, List<Registration>> processors = new HashMap<String, List<Registration>>();
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners = new WeakHashMap<ClassLoader, List<ClassLoaderDestructionListener>>();

  public synchronized void addIntegrationProcessor(String className, ClassLoader loader, ClassBytecodeProcessor processor, Collection<String> implicitImports) {
    processors.computeIfAbsent(className, k -> new ArrayList<Registration>()).add(new Registration(loader, processor, implicitImports));
  }

  /** The processors registered for the class, in registration order. */
  public synchronized List<Registration> getProcessors(String className) {
    List<Registration> list = processors.get(className);
    return list == null ? Collections.<Registration>emptyList() : new ArrayList<Registration>(list);
  }

  /** No rebel.xml support: no loader has rebel sources. */
  public RebelSource[] getRebelSources(ClassLoader cl) {
    return null;
  }

  /** The loader's resources merged with rebel.xml-mapped ones (there are none). */
  public Enumeration<URL> getTransparentResources(ClassLoader cl, String name) throws IOException {
    return cl.getResources(name);
  }

  /** Resources found in rebel sources only (there are none). */
  public Enumeration<URL> findRebelResources(ClassLoader cl, String name) {
    return Collections.emptyEnumeration();
  }

  public synchronized void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    destructionListeners.computeIfAbsent(cl, k -> new ArrayList<ClassLoaderDestructionListener>()).add(listener);
  }

  public synchronized List<ClassLoaderDestructionListener> getClassLoaderDestructionListeners(ClassLoader cl) {
    List<ClassLoaderDestructionListener> list = destructionListeners.get(cl);
    return list == null ? Collections.<ClassLoaderDestructionListener>emptyList() : new ArrayList<ClassLoaderDestructionListener>(list);
  }
}
