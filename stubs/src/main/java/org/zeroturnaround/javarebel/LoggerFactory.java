/* Stand-in for the host agent's SDK: creates loggers that print one line per message. */
package org.zeroturnaround.javarebel;

import java.io.PrintStream;

public class LoggerFactory {
  /** System property that turns trace and debug output on. */
  public static final String TRACE = "rebel.log.trace";

  public static Logger getLogger(String name) {
    return new PrintLogger(name);
  }

  private static class PrintLogger implements Logger {
    private final String name;

    PrintLogger(String name) {
      this.name = name;
    }

    /**
     * Prints "LEVEL [name] message" with each {} filled by the next argument. A trailing Throwable
     * that no placeholder took is printed with its stack trace.
     */
    private void log(String level, PrintStream out, String msg, Object... args) {
      StringBuilder sb = new StringBuilder(level).append(" [").append(name).append("] ");
      int used = 0;
      if (msg != null) {
        int from = 0;
        int at;
        while (used < args.length && (at = msg.indexOf("{}", from)) >= 0) {
          sb.append(msg, from, at).append(args[used++]);
          from = at + 2;
        }
        sb.append(msg.substring(from));
      }
      Object last = args.length > used ? args[args.length - 1] : null;
      synchronized (out) {
        out.println(sb);
        if (last instanceof Throwable) {
          ((Throwable) last).printStackTrace(out);
        }
      }
    }

    private void trace0(String msg, Object... args) {
      if (isTraceEnabled()) {
        log("TRACE", System.out, msg, args);
      }
    }

    public void trace(String msg) {
      trace0(msg);
    }

    public void trace(String msg, Object arg) {
      trace0(msg, arg);
    }

    public void trace(String msg, Object arg1, Object arg2) {
      trace0(msg, arg1, arg2);
    }

    public void trace(String msg, Object[] args) {
      trace0(msg, args);
    }

    public void trace(String msg, Throwable t) {
      trace0(msg, t);
    }

    public void debug(String msg, Object arg) {
      if (isTraceEnabled()) {
        log("DEBUG", System.out, msg, arg);
      }
    }

    public void info(String msg) {
      log("INFO", System.out, msg);
    }

    public void info(String msg, Object arg) {
      log("INFO", System.out, msg, arg);
    }

    public void info(String msg, Object arg1, Object arg2) {
      log("INFO", System.out, msg, arg1, arg2);
    }

    public void info(String msg, Object[] args) {
      log("INFO", System.out, msg, args);
    }

    public void warn(String msg) {
      log("WARN", System.err, msg);
    }

    public void warn(String msg, Object arg) {
      log("WARN", System.err, msg, arg);
    }

    public void warn(String msg, Object arg1, Object arg2) {
      log("WARN", System.err, msg, arg1, arg2);
    }

    public void error(String msg) {
      log("ERROR", System.err, msg);
    }

    public void error(String msg, Object arg) {
      log("ERROR", System.err, msg, arg);
    }

    public void error(String msg, Throwable t) {
      log("ERROR", System.err, msg, t);
    }

    public void error(String msg, Object arg1, Object arg2) {
      log("ERROR", System.err, msg, arg1, arg2);
    }

    public void error(Throwable t) {
      log("ERROR", System.err, null, t);
    }

    /**
     * Prints to System.err exactly as warn does; this stub has no echo channel of its own, while
     * the host's echo variants also show the message on the user's console.
     */
    public void warnEcho(String msg) {
      warn(msg);
    }

    public void warnEcho(String msg, Throwable t) {
      log("WARN", System.err, msg, t);
    }

    public void warnEcho(String msg, Object[] args) {
      log("WARN", System.err, msg, args);
    }

    public void errorEcho(Throwable t) {
      error(t);
    }

    public void errorEcho(String msg, Throwable t) {
      error(msg, t);
    }

    public boolean isTraceEnabled() {
      return Boolean.getBoolean(TRACE);
    }

    public boolean isInfoEnabled() {
      return true;
    }

    public boolean isEnabled() {
      return true;
    }

    /** stop() logs the elapsed time at trace level. */
    public StopWatch createStopWatch(final String name) {
      final long start = System.nanoTime();
      return () -> trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
    }
  }
}
