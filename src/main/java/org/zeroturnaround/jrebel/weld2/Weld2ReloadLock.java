/*
 * Lets one thread at a time run a reload while other threads wait for it. acquireReloadingLock
 * sets the flag and records the calling thread as owner, and releaseReloadingLock clears both and
 * throws if another thread calls it. Other threads call waitIfReloading, which polls until the
 * flag clears or about 30 seconds pass. Executor tasks can be wrapped so that their worker thread
 * stores its submitting thread in a static ThreadLocal. Work started by the reloader then skips
 * the wait instead of blocking on its own reload.
 */
package org.zeroturnaround.jrebel.weld2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class Weld2ReloadLock {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  private volatile boolean isReloading = false;

  private volatile Thread reloaderThread;

  private static ThreadLocal executorParentThread = new ThreadLocal();

  public void waitIfReloading() {
    // The reloading thread itself (or a task it spawned) must not wait for its own reload
    if (isReloaderThread()) {
      return;
    }
    // 300 polls of 100 ms each put an upper bound of about 30 seconds on the wait before it gives
    // up with a warning.
    int counter = 300;
    if (isReloading) {
      while (isReloading && counter > 0) {
        try {
          log.info("Reload in progress by thread '" + reloaderThread + "', waiting for it to complete.");
          Thread.sleep(100);
          counter--;
        }
        catch (InterruptedException e) {
          // Restores the interrupt status and stops waiting early, so the timeout warning below
          // may still be logged.
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
    if (isReloading) {
      log.warn("Reload in progress, but waiting timeout reached.");
    }
  }

  private boolean isReloaderThread() {
    Thread thread = Thread.currentThread();
    // Also true inside a wrapped executor task whose recorded parent is the reloader, so that task
    // goes ahead instead of waiting on the reload it serves.
    return reloaderThread != null && (thread.equals(reloaderThread) || reloaderThread.equals(executorParentThread.get()));
  }

  /**
   * Changes only the flag and records no owner, so reloaderThread keeps whatever value it had.
   */
  public synchronized void setIsReloading(boolean reloading) {
    isReloading = reloading;
  }

  synchronized boolean acquireReloadingLock() {
    if (!isReloading) {
      isReloading = true;
      reloaderThread = Thread.currentThread();
      return true;
    }
    return false;
  }

  synchronized void releaseReloadingLock() {
    if (isReloading) {
      // A release while not reloading does nothing, and a release from a non-owner thread throws.
      if (!reloaderThread.equals(Thread.currentThread())) {
        // if we get that - this is very bad, as it means it's a bug in lock handling logic
        throw new RuntimeException("Reloading lock release requested by thread not owning lock.");
      }
      isReloading = false;
      reloaderThread = null;
    }
  }

  public static List<Callable> wrapExecutorTasks(Collection<Callable> callableCollection, Thread parentThread) {
    List<Callable> newList = new ArrayList<Callable>();
    for (Callable callable : callableCollection) {
      newList.add(new CallableParentThreadWrapper(parentThread, callable));
    }
    return newList;
  }

  public boolean isReloading() {
    return isReloading;
  }

  private static class CallableParentThreadWrapper implements Callable {

    private final Thread parentThread;
    private final Callable callable;

    public CallableParentThreadWrapper(Thread parentThread, Callable callable) {
      this.parentThread = parentThread;
      this.callable = callable;
    }

    @Override
    public Object call() throws Exception {
      // Restoring the saved value in finally keeps pooled worker threads from carrying a stale
      // parent into later tasks.
      Object oldValue = executorParentThread.get();
      try {
        executorParentThread.set(parentThread);
        return callable.call();
      }
      finally {
        executorParentThread.set(oldValue);
      }

    }
  }

}
