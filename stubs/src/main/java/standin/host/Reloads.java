/* Stand-in for the host agent itself: reloads changed classes of directories and sends reload events. */
package standin.host;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.AttributeInfo;
import javassist.bytecode.ClassFile;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.ParameterAnnotationsAttribute;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassEventListener.ChangeType;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeFactory;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeResource;

/**
 * Every class defined from a directory is tracked by its class file. Before each request, a class
 * file whose time stamp changed is redefined, and the class's listeners are told.
 */
public class Reloads {
  private static Instrumentation inst;

  private static class Tracked {
    final WeakReference<ClassLoader> loader;
    final File file;
    long stamp;
    String shape;

    Tracked(ClassLoader loader, File file, String shape) {
      this.loader = new WeakReference<ClassLoader>(loader);
      this.file = file;
      this.stamp = file.lastModified();
      this.shape = shape;
    }
  }

  private static final Map<String, Tracked> tracked = new LinkedHashMap<String, Tracked>();

  static void init(Instrumentation instrumentation) {
    inst = instrumentation;
  }

  static synchronized void track(ClassLoader loader, String name, ProtectionDomain pd, byte[] bytes) {
    CodeSource cs = pd == null ? null : pd.getCodeSource();
    URL location = cs == null ? null : cs.getLocation();
    if (loader == null || location == null || !"file".equals(location.getProtocol())) {
      return;
    }
    try {
      File dir = new File(location.toURI());
      File file = new File(dir, name.replace('.', '/') + ".class");
      if (dir.isDirectory() && file.isFile()) {
        tracked.put(name, new Tracked(loader, file, shape(bytes)));
      }
    } catch (URISyntaxException | IOException e) {
      Agent.log.warn("Cannot track {}: {}", name, e);
    }
  }

  /**
   * Redefines every tracked class whose class file changed, then sends EVENT_RELOADED to the
   * listeners of each and redefines the generated classes that depend on them.
   */
  public static synchronized void checkForChanges() {
    Map<Class<?>, Collection<ChangeType>> reloaded = new LinkedHashMap<Class<?>, Collection<ChangeType>>();
    for (Map.Entry<String, Tracked> e : tracked.entrySet()) {
      Tracked t = e.getValue();
      ClassLoader loader = t.loader.get();
      if (loader == null || t.file.lastModified() == t.stamp) {
        continue;
      }
      t.stamp = t.file.lastModified();
      try {
        byte[] bytes = Files.readAllBytes(t.file.toPath());
        Class<?> klass = Class.forName(e.getKey(), false, loader);
        // Instrumentation.redefineClasses may change only method bodies, the constant pool and
        // attributes, so a class file that adds, removes or renames a field or method, changes a
        // signature or changes inheritance throws here and is only logged below; the real host
        // agent reloads such structural changes.
        inst.redefineClasses(new ClassDefinition(klass, bytes));
        String shape = shape(bytes);
        reloaded.put(klass, shape.equals(t.shape) ? Collections.singleton(ChangeType.ONLY_BODY) : Collections.<ChangeType>emptySet());
        t.shape = shape;
        Agent.log.info("Reloaded class {}", e.getKey());
      } catch (Throwable ex) {
        Agent.log.warn("Could not reload " + e.getKey() + ": {}", ex);
      }
    }
    for (Map.Entry<Class<?>, Collection<ChangeType>> e : reloaded.entrySet()) {
      ReloadedClassCollector.classReloaded(e.getKey());
      for (ClassEventListener listener : ReloaderFactory.getInstance().getListeners(e.getKey())) {
        try {
          listener.onClassEvent(ClassEventListener.EVENT_RELOADED, e.getKey(), e.getValue());
        } catch (Throwable ex) {
          Agent.log.error("Class reload listener " + listener + " failed", ex);
        }
      }
    }
    if (!reloaded.isEmpty()) {
      refreshGenerated(reloaded.keySet());
    }
  }

  /** Classes defined through RefreshableBytecodeResource get new bytes when a class they depend on reloads. */
  private static void refreshGenerated(Set<Class<?>> reloaded) {
    for (Map.Entry<Class<?>, RefreshableBytecodeFactory> e : RefreshableBytecodeResource.getDefinedClasses().entrySet()) {
      try {
        if (!Collections.disjoint(reloaded, new HashSet<Class<?>>(Arrays.asList(e.getValue().jrFindDependentClasses())))) {
          inst.redefineClasses(new ClassDefinition(e.getKey(), e.getValue().jrGetNewBytes(e.getKey().getName())));
          Agent.log.info("Refreshed generated class {}", e.getKey().getName());
        }
      } catch (Throwable ex) {
        Agent.log.warn("Could not refresh " + e.getKey().getName() + ": {}", ex);
      }
    }
  }

  /** Everything of a class file but its method bodies: equal shapes mean only bodies changed. */
  private static String shape(byte[] bytes) throws IOException {
    ClassFile cf = new ClassFile(new DataInputStream(new ByteArrayInputStream(bytes)));
    StringBuilder sb = new StringBuilder(cf.getSuperclass()).append(Arrays.toString(cf.getInterfaces()));
    annotations(sb, cf.getAttributes());
    for (FieldInfo f : cf.getFields()) {
      sb.append(';').append(f.getAccessFlags()).append(f.getName()).append(f.getDescriptor());
      annotations(sb, f.getAttributes());
    }
    for (MethodInfo m : cf.getMethods()) {
      sb.append(';').append(m.getAccessFlags()).append(m.getName()).append(m.getDescriptor());
      annotations(sb, m.getAttributes());
    }
    return sb.toString();
  }

  private static void annotations(StringBuilder sb, List<AttributeInfo> attributes) {
    for (AttributeInfo a : new ArrayList<AttributeInfo>(attributes)) {
      if (a instanceof AnnotationsAttribute) {
        sb.append(a);
      } else if (a instanceof ParameterAnnotationsAttribute) {
        sb.append(Arrays.deepToString(((ParameterAnnotationsAttribute) a).getAnnotations()));
      }
    }
  }
}
