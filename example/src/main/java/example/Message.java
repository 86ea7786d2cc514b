/*
 * Supplies the word Greeter puts before each name and ", ".
 */
package example;

public interface Message {

  String text();
}
