/* Stand-in for the host agent's SDK: shared parts of version detection. */
package org.zeroturnaround.javarebel.util;

import java.util.regex.Pattern;

public class FrameworkVersionDetectors {
  /** A version such as 2.4 or 2.4.8.Final; groups 1 and 2 are major and minor. */
  public static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(\\D.*)?");
}
