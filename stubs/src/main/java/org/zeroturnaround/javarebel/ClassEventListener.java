/* Stand-in for the host agent's SDK: a listener for class reload events. */
package org.zeroturnaround.javarebel;

import java.util.Collection;

public interface ClassEventListener {
  int PRIORITY_DEFAULT = 0;

  int EVENT_RELOADED = 1;

  /** A class this listener's class depends on (e.g. a supertype) was reloaded. */
  int EVENT_DEPENDENCY_RELOADED = 2;

  /** What changed in a reloaded class; any set without ONLY_BODY means a structural change. */
  enum ChangeType {
    ONLY_BODY
  }

  default void onClassEvent(int eventType, Class<?> klass) throws Exception {
  }

  /** The host calls this one. */
  default void onClassEvent(int eventType, Class<?> klass, Collection<ChangeType> changeTypes) throws Exception {
    onClassEvent(eventType, klass);
  }

  /** Higher runs first. */
  int priority();
}
