package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import org.jboss.weld.bootstrap.JrJbossBeanDeploymentArchive;
import org.jboss.weld.bootstrap.JrReloadable;
import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.jrebel.core.weld.JrBeanArchiveProcessor;
import org.zeroturnaround.jrebel.core.weld.JrEJbDescriptors;
import org.zeroturnaround.jrebel.weld2.helper.JrSessionBeanInjectionTarget;

/**
 * The processors for WildFly's Weld integration (wildfly-weld 10.1.0.Final) and for Weld's session
 * bean classes apply to the real classes, and the classes the agent patches as they load link.
 */
public class ServerProcessorsTest {

  private static final ClassLoader loader = ServerProcessorsTest.class.getClassLoader();

  /** Runs the class's processors as the agent does; the patched class file as text. */
  private static String process(String name) throws Exception {
    byte[] bytes;
    try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
      bytes = in.readAllBytes();
    }
    byte[] original = bytes;
    for (Integration.Registration registration : IntegrationFactory.getInstance().getProcessors(name)) {
      bytes = registration.process(loader, bytes);
    }
    assertNotSame(name, original, bytes);
    return new String(bytes, StandardCharsets.ISO_8859_1);
  }

  /** Processes the class, then loads it as the agent patches it and links it. */
  private static Class<?> patch(String name) throws Exception {
    process(name);
    Class<?> patched = Class.forName(name, false, loader);
    // links and verifies the class
    patched.getDeclaredMethods();
    return patched;
  }

  /** The agent's patch (which logs and loads the class unpatched on failure) added every method. */
  private static void assertImplements(Class<?> iface, Class<?> patched) throws Exception {
    assertTrue(patched + " lacks " + iface, iface.isAssignableFrom(patched));
    for (Method method : iface.getMethods()) {
      Method impl = patched.getMethod(method.getName(), method.getParameterTypes());
      assertFalse(impl.toString(), Modifier.isAbstract(impl.getModifiers()));
      assertTrue(impl.toString(), method.getReturnType().equals(impl.getReturnType()));
    }
  }

  @Test
  public void jbossProcessorsApplyToWildflyClasses() throws Exception {
    String p = "org.jboss.as.weld.";
    assertImplements(JrJbossBeanDeploymentArchive.class, patch(p + "deployment.BeanDeploymentArchiveImpl"));
    assertImplements(JrBeanArchiveProcessor.class, patch(p + "deployment.processors.BeanArchiveProcessor"));
    String handler = p + "deployment.processors.BeanArchiveProcessor$ResourceRootHandler";
    assertTrue(process(handler).contains("jrSetResourceRoot"));
    assertTrue(Modifier.isPublic(patch(handler).getDeclaredMethod("getImplicitBeanClasses",
        Class.forName("org.jboss.jandex.Index"), Class.forName("org.jboss.as.server.deployment.module.ResourceRoot")).getModifiers()));
    patch(p + "deployment.processors.ExternalBeanArchiveProcessor");
    patch(p + "discovery.WeldAnnotationDiscovery");
    patch(p + "discovery.WeldClassFileServices");
  }

  @Test
  public void sessionBeanProcessorsApplyToWeldClasses() throws Exception {
    Class<?> sessionBean = patch("org.jboss.weld.bean.SessionBean");
    assertImplements(JrReloadable.class, sessionBean);
    assertImplements(ClassEventListener.class, sessionBean);
    assertImplements(JrSessionBeanInjectionTarget.class, patch("org.jboss.weld.injection.producer.ejb.SessionBeanInjectionTarget"));
    assertImplements(JrEJbDescriptors.class, patch("org.jboss.weld.ejb.EjbDescriptors"));
    // throws unless the processor added it
    patch("org.jboss.weld.ejb.InternalEjbDescriptor").getDeclaredMethod("equals", Object.class);
    String deployer = "org.jboss.weld.bootstrap.AbstractBeanDeployer";
    assertTrue(process(deployer).contains("findMatchingExistingSessionBean"));
    assertTrue(Modifier.isPublic(patch(deployer).getMethod("deploySpecialized").getModifiers()));
  }
}
