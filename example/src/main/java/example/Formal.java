package example;

import javax.enterprise.inject.Alternative;

/**
 * Used instead of Hello once beans.xml enables it as an alternative.
 */
@Alternative
public class Formal implements Message {

  public String text() {
    return "Good day";
  }
}
