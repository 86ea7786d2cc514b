/* Stand-in for the host agent's SDK: the view of a servlet context that the host adds to the container's context class. */
package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

public interface RebelServletContext {
  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;
}
