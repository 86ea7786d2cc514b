/* Stand-in for the host agent's SDK: access to rebel.xml data; there is no rebel.xml support, so nothing is mapped. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegration INSTANCE = new RebelXmlIntegration() {
    public RebelSource[] getRebelClassPathSources(File archive) {
      return null;
    }

    public RebelSource[] getRebelClassPathSources(URL archive) {
      return null;
    }

    public RebelSource[] getRebelWebSources(File archive) {
      return null;
    }

    public RebelSource[] getRebelWebSources(URL archive) {
      return null;
    }
  };

  public static RebelXmlIntegration getInstance() {
    return INSTANCE;
  }
}
