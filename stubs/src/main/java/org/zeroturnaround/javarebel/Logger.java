/* Stand-in for the host agent's SDK: a logger with {} placeholders; fixed-arity overloads only. */
package org.zeroturnaround.javarebel;

/**
 * Declares only signatures: leveled log calls, console-echo variants, level checks and a
 * stop-watch factory, with no implementation in this stub.
 */
public interface Logger {
  void trace(String msg);

  void trace(String msg, Object arg);

  void trace(String msg, Object arg1, Object arg2);

  void trace(String msg, Object[] args);

  void trace(String msg, Throwable t);

  void debug(String msg, Object arg);

  void info(String msg);

  void info(String msg, Object arg);

  void info(String msg, Object arg1, Object arg2);

  void info(String msg, Object[] args);

  void warn(String msg);

  void warn(String msg, Object arg);

  void warn(String msg, Object arg1, Object arg2);

  void error(String msg);

  void error(String msg, Object arg);

  void error(String msg, Throwable t);

  void error(String msg, Object arg1, Object arg2);

  void error(Throwable t);

  /** The *Echo variants also show on the user's console. */
  void warnEcho(String msg);

  void warnEcho(String msg, Throwable t);

  void warnEcho(String msg, Object[] args);

  void errorEcho(Throwable t);

  void errorEcho(String msg, Throwable t);

  boolean isTraceEnabled();

  boolean isInfoEnabled();

  boolean isEnabled();

  StopWatch createStopWatch(String name);
}
