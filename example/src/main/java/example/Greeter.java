package example;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Inject;

@ApplicationScoped
public class Greeter {

  @Inject
  Message message;

  public String greet(String name) {
    return message.text() + ", " + name + "!";
  }
}
