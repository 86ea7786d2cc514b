/*
 * Contract for a bean that supplies one line of text.
 */
package example.web;

public interface Message {

  String text();
}
