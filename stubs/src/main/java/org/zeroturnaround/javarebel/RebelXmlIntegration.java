/* Stand-in for the host agent's SDK: the rebel.xml sources mapped to an archive; null when none. */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;

public interface RebelXmlIntegration {
  RebelSource[] getRebelClassPathSources(File archive);

  RebelSource[] getRebelClassPathSources(URL archive);

  RebelSource[] getRebelWebSources(File archive);

  RebelSource[] getRebelWebSources(URL archive);
}
