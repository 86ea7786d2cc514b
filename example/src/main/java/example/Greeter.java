package example;

import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * A new Greeter is made for each name, and it looks its Message up when it greets, so a Message
 * enabled in beans.xml is used from the next name on.
 */
public class Greeter {

  @Inject
  Instance<Message> message;

  public String greet(String name) {
    return message.get().text() + ", " + name + "!";
  }
}
