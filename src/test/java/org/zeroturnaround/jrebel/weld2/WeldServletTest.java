/*
 * Copies the built example web application into target, runs Jetty in a separate JVM with the
 * stubs agent jar, and waits for /messages to answer Hello. It then compiles a changed Hello and a
 * new Welcome straight into WEB-INF/classes and expects the next requests to show both.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * The example web application (example/servlet, built by the README command) in Jetty 9.4
 * with Weld Servlet 2.1.2, in a JVM of its own under the agent.
 */
public class WeldServletTest {

  private static final Path WEBAPP = Paths.get("target/servlet-webapp");

  /**
   * Gives the status code as text for any non-200 response, else the trimmed body with line
   * separators turned into spaces, so a two-line answer compares as "Hi Welcome".
   */
  private static String get(int port, String path) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
      return String.valueOf(connection.getResponseCode());
    }
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), "UTF-8").trim().replace(System.lineSeparator(), " ");
    }
  }

  /**
   * Compiles into WEB-INF/classes with that directory on the class path, so a new class can use
   * Message and other classes already deployed there.
   */
  private static void compile(String classPath, String name, String source) throws IOException {
    Path file = Paths.get("target/servlet-src/example/web/" + name + ".java");
    Files.createDirectories(file.getParent());
    Files.write(file, ("package example.web; " + source).getBytes("UTF-8"));
    String classes = WEBAPP.resolve("WEB-INF/classes").toString();
    ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes, "-cp", classPath + File.pathSeparator + classes, file.toString());
  }

  @Test
  public void changedAndNewClassesInWebInfClassesShowOnTheNextRequest() throws Exception {
    Path built = Paths.get("example/servlet/target/webapp");
    // Deletes an earlier copy in reverse path order, which puts each entry before its parent
    // directory, so directories are empty when deleted.
    if (Files.exists(WEBAPP)) {
      try (Stream<Path> files = Files.walk(WEBAPP)) {
        files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
    // Files.walk lists a directory before its contents and copying a directory creates it empty,
    // so parents exist before their files are copied; the root maps to WEBAPP itself.
    try (Stream<Path> files = Files.walk(built)) {
      for (Path p : (Iterable<Path>) files::iterator) {
        Files.copy(p, WEBAPP.resolve(built.relativize(p).toString()));
      }
    }
    String classPath = new String(Files.readAllBytes(Paths.get("example/servlet/target/classpath.txt")), "UTF-8").trim();
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Process jetty = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-javaagent:stubs/target/host-sdk-stubs-1.0-SNAPSHOT.jar", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
        "-Dport=" + port, "-Dwebapp=" + WEBAPP, "-cp", classPath + File.pathSeparator + "target/classes",
        "org.eclipse.jetty.xml.XmlConfiguration", "example/servlet/jetty.xml")
        .redirectErrorStream(true).redirectOutput(new File("target/servlet-jetty.log")).start();
    try {
      String first = null;
      // Polls up to 120 times, 500 ms apart, while the connection fails; any status, even non-200,
      // ends the loop because get returns it as text.
      for (int i = 0; i < 120 && first == null; i++) {
        try {
          first = get(port, "/messages");
        } catch (IOException notStartedYet) {
          Thread.sleep(500);
        }
      }
      assertEquals("Hello", first);
      compile(classPath, "Hello", "public class Hello implements Message { public String text() { return \"Hi\"; } }");
      compile(classPath, "Welcome", "public class Welcome implements Message { public String text() { return \"Welcome\"; } }");
      assertEquals("Hi Welcome", get(port, "/messages"));
      assertEquals("404", get(port, "/nothing"));
      assertEquals("Hi Welcome", get(port, "/messages"));
    } finally {
      jetty.destroy();
    }
  }
}
