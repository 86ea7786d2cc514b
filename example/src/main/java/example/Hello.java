/*
 * Default Message, whose text "Hello" starts each greeting.
 */
package example;

public class Hello implements Message {

  public String text() {
    return "Hello";
  }
}
