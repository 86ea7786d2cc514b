/*
 * Tests the reloader's lifecycle and its reload lock: one test counts the host's request listeners
 * before, while and after a Weld container runs, the other holds the lock on the test thread and
 * runs a wrapped task on another thread.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.enterprise.inject.spi.BeanManager;

import org.junit.Test;
import org.zeroturnaround.javarebel.service.ServiceRequestIntegrationFactory;

public class Weld2ReloaderTest {

  private static int serviceListeners() {
    return ServiceRequestIntegrationFactory.getInstance().getRequestListeners().size();
  }

  @Test
  public void containerStartCreatesReloaderAndShutdownDestroysIt() throws Exception {
    int before = serviceListeners();
    try (BeanArchive archive = new BeanArchive("startstop")) {
      archive.compile("Hello", "public class Hello {}");
      BeanManager beanManager = archive.start().getBeanManager();
      // Getting the reloader for this bean manager shows that starting the container created one.
      assertNotNull(Weld2Reloader.getInstance(beanManager));
      // the rescan listener and the reload listener
      assertEquals(before + 2, serviceListeners());
    }
    // After try-with-resources closes the archive, both listeners must be gone again.
    assertEquals(before, serviceListeners());
  }

  /** A task the reloader hands to an executor (AbstractExecutorServicesCBP) does not wait for that reload. */
  @Test
  public void executorTaskOfTheReloaderDoesNotWaitForItsReload() throws Exception {
    final Weld2ReloadLock lock = new Weld2ReloadLock();
    assertEquals(true, lock.acquireReloadingLock());
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      Callable task = () -> {
        lock.waitIfReloading();
        return "done";
      };
      // The wrapper gets the current thread, which holds the reloading lock; the 5-second get
      // fails the test if the task waits on that lock instead of returning.
      Callable wrapped = Weld2ReloadLock.wrapExecutorTasks(Collections.singleton(task), Thread.currentThread()).get(0);
      assertEquals("done", executor.submit(wrapped).get(5, TimeUnit.SECONDS));
    } finally {
      executor.shutdownNow();
      lock.releaseReloadingLock();
    }
  }
}
