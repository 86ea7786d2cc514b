/* Stand-in for the host agent's SDK: URL helpers. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {
  public static boolean isFileURL(URL url) {
    return "file".equals(url.getProtocol());
  }

  /** The file a file: URL points at. */
  public static File getFile(URL url) {
    try {
      return new File(url.toURI());
    } catch (URISyntaxException e) {
      return new File(url.getPath());
    }
  }
}
