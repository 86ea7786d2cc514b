package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

import standin.host.Requests;

/**
 * Starts Weld SE, then greets each name read from standard input, one host service request a
 * line, until "quit".
 */
public class Main {

  public static void main(String[] args) throws Exception {
    Weld weld = new Weld();
    WeldContainer container = weld.initialize();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
      final String name = line.trim();
      System.out.println(Requests.serviceRequest(() -> container.select(Greeter.class).get().greet(name)));
    }
    weld.shutdown();
  }
}
