/*
 * Starts a child JVM with the agent jar and this class as its main class; main prints, for each
 * class in CLASSES, whether processors are registered for it. The tests then check the plug-in's
 * banner and those answers, with and without Weld on the child's class path. The JVM running the
 * tests is checked as well.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.zeroturnaround.javarebel.IntegrationFactory;

/**
 * The agent loads the plug-in in a JVM of its own, with and without Weld on the class path.
 */
public class ActivationTest {

  /**
   * With the test hacks flag all three are expected to get processors; without it, the first does
   * and the second does not.
   */
  private static final String[] CLASSES = {"org.jboss.weld.bean.ManagedBean", "org.jboss.weld.Weld", "org.jboss.weld.bootstrap.ConcurrentValidator"};

  /** Prints, for each class named, whether processors are registered for it. */
  public static void main(String[] args) {
    for (String name : args) {
      System.out.println(name + "=" + !IntegrationFactory.getInstance().getProcessors(name).isEmpty());
    }
  }

  private static String run(String classPath, String... options) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + "/bin/java");
    command.add("-javaagent:stubs/target/host-sdk-stubs-1.0-SNAPSHOT.jar");
    command.addAll(Arrays.asList(options));
    command.addAll(Arrays.asList("-cp", classPath, ActivationTest.class.getName()));
    command.addAll(Arrays.asList(CLASSES));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // The output is read to its end before waitFor, so a child that fills its pipe cannot block.
    // Error output is merged in, so the banner is part of the same text.
    String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
    process.waitFor();
    return output;
  }

  @Test
  public void activeWithWeldAndRegistersTestHacksOnlyWhenEnabled() throws Exception {
    String output = run(System.getProperty("java.class.path"), "-Drebel.enable_test_hacks=true");
    assertTrue(output, output.contains("Weld 2 plugin (weld2_plugin), supports 2.1.2+, tested with 2.1.2.Finale: active"));
    for (String name : CLASSES) {
      assertTrue(output, output.contains(name + "=true"));
    }
    // This JVM's agent started without the flag.
    assertTrue(IntegrationFactory.getInstance().getProcessors(CLASSES[0]).size() > 0);
    assertTrue(IntegrationFactory.getInstance().getProcessors(CLASSES[1]).isEmpty());
  }

  @Test
  public void inactiveWithoutWeld() throws Exception {
    // Drops each class path entry whose path contains "weld", so the child has no Weld classes and
    // the plug-in should report itself not active.
    String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
        .filter(entry -> !entry.contains("weld")).collect(Collectors.joining(File.pathSeparator));
    String output = run(classPath);
    assertTrue(output, output.contains("not active"));
    assertTrue(output, output.contains(CLASSES[0] + "=false"));
    assertFalse(output, output.contains("=true"));
  }
}
