/* Stand-in for the host agent itself: loads the plug-ins and installs the patching and reloading. */
package standin.host;

import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;

/**
 * Started with -javaagent:stubs.jar[=plugin.jar] (or -Dhost.plugin=plugin.jar). The plug-in jar is
 * appended to the application class path, so the classes it patches see its classes; plug-ins are
 * found through META-INF/services/org.zeroturnaround.javarebel.Plugin.
 */
public class Agent {
  static final Logger log = LoggerFactory.getLogger("Host");

  public static void premain(String args, Instrumentation inst) throws Exception {
    String pluginJar = args != null && !args.isEmpty() ? args : System.getProperty("host.plugin");
    if (pluginJar != null) {
      inst.appendToSystemClassLoaderSearch(new JarFile(pluginJar));
    }
    Reloads.init(inst);
    inst.addTransformer(new Patcher(), true);
    final ClassLoader app = ClassLoader.getSystemClassLoader();
    // Looks class files up as resources, so no application class is loaded by the check.
    ClassResourceSource source = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return app.getResource(className.replace('.', '/') + ".class");
      }
    };
    for (Plugin plugin : ServiceLoader.load(Plugin.class, app)) {
      boolean active = plugin.checkDependencies(app, source);
      log.info("Plugin {} ({}), supports {}, tested with {}: {}", new Object[] {plugin.getName(), plugin.getId(),
          plugin.getSupportedVersions(), plugin.getTestedVersions(), active ? "active" : "not active"});
      if (active) {
        plugin.preinit();
      }
    }
  }
}
