package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
      assertNotNull(Weld2Reloader.getInstance(beanManager));
      // the rescan listener and the reload listener
      assertEquals(before + 2, serviceListeners());
    }
    assertEquals(before, serviceListeners());
  }
}
