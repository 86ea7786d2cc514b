/*
 * Supplies the fixed greeting text "Hello" as a Message bean.
 */
package example.web;

public class Hello implements Message {

  public String text() {
    return "Hello";
  }
}
