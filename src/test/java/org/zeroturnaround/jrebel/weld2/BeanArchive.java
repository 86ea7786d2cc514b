package org.zeroturnaround.jrebel.weld2;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.tools.ToolProvider;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

import standin.host.Requests;

/**
 * A bean archive directory under target/ whose classes a test writes and compiles, with a Weld SE
 * container over it that discovers only this archive.
 */
class BeanArchive implements AutoCloseable {
  static final String BEANS_XML = "<beans bean-discovery-mode=\"all\">%s</beans>";

  final File dir;
  private final File sources;
  private final URLClassLoader loader;
  private Weld weld;
  WeldContainer container;

  BeanArchive(String name) throws IOException {
    dir = new File("target/archives/" + name);
    sources = new File("target/archives/" + name + "-src");
    delete(dir);
    delete(sources);
    write("META-INF/beans.xml", String.format(BEANS_XML, ""));
    loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, BeanArchive.class.getClassLoader());
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  /** Writes a file of the archive; its time stamp moves on even within one clock tick. */
  void write(String path, String content) throws IOException {
    File file = new File(dir, path);
    long before = file.lastModified();
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes("UTF-8"));
    file.setLastModified(Math.max(System.currentTimeMillis(), before + 1000));
  }

  /** Compiles "package p; ..." sources into the archive; each is given as {simple name, source}. */
  void compile(String... namesAndSources) throws IOException {
    List<String> args = new ArrayList<String>();
    args.add("-d");
    args.add(dir.getPath());
    args.add("-cp");
    args.add(System.getProperty("java.class.path") + File.pathSeparator + dir.getPath());
    for (int i = 0; i < namesAndSources.length; i += 2) {
      File source = new File(sources, "beans/" + namesAndSources[i] + ".java");
      source.getParentFile().mkdirs();
      Files.write(source.toPath(), ("package beans; " + namesAndSources[i + 1]).getBytes("UTF-8"));
      args.add(source.getPath());
    }
    if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
      throw new IllegalStateException("Compilation failed");
    }
    long now = System.currentTimeMillis();
    for (int i = 0; i < namesAndSources.length; i += 2) {
      File compiled = new File(dir, "beans/" + namesAndSources[i] + ".class");
      compiled.setLastModified(Math.max(now, compiled.lastModified() + 1000));
    }
  }

  WeldContainer start() {
    // Reflection discovery, as in an application without Jandex on its class path.
    weld = new Weld(dir.getName()).setClassLoader(loader).property("org.jboss.weld.discovery.disableJandexDiscovery", true);
    container = weld.initialize();
    return container;
  }

  /** One host service request, as the application would run it. */
  <T> T request(Callable<T> work) throws Exception {
    return Requests.serviceRequest(work);
  }

  Class<?> loadClass(String simpleName) throws ClassNotFoundException {
    return loader.loadClass("beans." + simpleName);
  }

  /** A bean's instance looked up by its class name in a host request. */
  Object get(final String className) throws Exception {
    return request(() -> container.select(loadClass(className)).get());
  }

  public void close() {
    if (weld != null) {
      weld.shutdown();
    }
  }
}
