/*
 * Runs Weld SE containers over compiled BeanArchive directories to check the rules that reloading
 * depends on. These rules are which class names filterClasses passes, which injection points
 * markInjectionPointDirty flags for a changed bean, and which beans BootstrapHelper counts as
 * affected by beans.xml interceptor or decorator changes. Each archive is closed by
 * try-with-resources, which shuts its container down.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChangesTest.beansXml;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.enterprise.inject.spi.BeanManager;

import org.jboss.weld.bean.builtin.BeanManagerProxy;
import org.jboss.weld.bootstrap.JrReloadable;
import org.jboss.weld.manager.BeanManagerImpl;
import org.junit.Test;
import org.zeroturnaround.jrebel.core.weld.BeanDeploymentArchiveChanges;
import org.zeroturnaround.jrebel.core.weld.JrBeansXml;
import org.zeroturnaround.jrebel.weld2.helper.BootstrapHelper;
import org.zeroturnaround.jrebel.weld2.helper.Weld2BeanReloadHelper;

/**
 * The rules that reloading rests on, checked on the beans of a running container.
 */
public class ReloadRulesTest {

  private static final String MESSAGE = "public interface Message {}";

  private static JrReloadable bean(BeanArchive archive, String className) throws Exception {
    BeanManager bm = archive.container.getBeanManager();
    return (JrReloadable) bm.resolve(bm.getBeans(archive.loadClass(className), new javax.enterprise.util.AnnotationLiteral<javax.enterprise.inject.Any>() {}));
  }

  @Test
  public void filterClassesPassesOnlyNamesNotLoadedBefore() {
    // Worked example: the input is c.C, a.A, b.B, c.C and loaded holds a.A. The expected result is
    // b.B and c.C once each, in that order, and loaded grows to all three names.
    Set<String> loaded = new HashSet<String>(Arrays.asList("a.A"));
    List<String> result = new java.util.ArrayList<String>();
    Weld2BeanReloadHelper.filterClasses(Arrays.asList("c.C", "a.A", "b.B", "c.C"), loaded).forEach(result::add);
    assertEquals(Arrays.asList("b.B", "c.C"), result);
    assertEquals(new HashSet<String>(Arrays.asList("a.A", "b.B", "c.C")), loaded);
    // Because the first call recorded b.B in loaded, passing it again yields nothing.
    assertFalse(Weld2BeanReloadHelper.filterClasses(Arrays.asList("b.B"), loaded).iterator().hasNext());
  }

  @Test
  public void changedBeanMarksOnlyInjectionPointsThatAcceptItWithItsQualifiers() throws Exception {
    try (BeanArchive archive = new BeanArchive("qualifiermatch")) {
      // Welcome carries @Formal, so FormalUser's @Formal Message point accepts it. DefaultUser's
      // point needs @Default, which Welcome lacks, and HelloUser asks for the type Hello.
      archive.compile("Message", MESSAGE,
          "Formal", "@javax.inject.Qualifier @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) public @interface Formal {}",
          "Hello", "public class Hello implements Message {}",
          "Welcome", "@Formal public class Welcome implements Message {}",
          "FormalUser", "public class FormalUser { @javax.inject.Inject @Formal Message m; }",
          "DefaultUser", "public class DefaultUser { @javax.inject.Inject Message m; }",
          "HelloUser", "public class HelloUser { @javax.inject.Inject Hello m; }");
      archive.start();
      JrReloadable welcome = bean(archive, "Welcome");
      // With an empty old set, only Welcome's current qualifiers decide the match.
      Weld2BeanReloadHelper.markInjectionPointDirty(welcome, Collections.emptySet());
      assertTrue(bean(archive, "FormalUser").jrIsDirty());
      assertFalse(bean(archive, "DefaultUser").jrIsDirty());
      assertFalse(bean(archive, "HelloUser").jrIsDirty());
      // The old qualifiers count too: Welcome used to be a @Default Message.
      Weld2BeanReloadHelper.markInjectionPointDirty(welcome, bean(archive, "Hello").getQualifiers());
      assertTrue(bean(archive, "DefaultUser").jrIsDirty());
      assertFalse(bean(archive, "HelloUser").jrIsDirty());
    }
  }

  /**
   * Calls a BootstrapHelper method that is not public, looked up by name, with the bean manager
   * and the change as its arguments.
   */
  @SuppressWarnings("unchecked")
  private static Set<Object> affected(BootstrapHelper helper, String method, BeanManagerImpl manager, BeanDeploymentArchiveChanges change) throws Exception {
    Method m = BootstrapHelper.class.getDeclaredMethod(method, BeanManagerImpl.class, BeanDeploymentArchiveChanges.class);
    m.setAccessible(true);
    return (Set<Object>) m.invoke(helper, manager, change);
  }

  @Test
  public void removedInterceptorOrDecoratorAffectsItsBeansAndAnAddedOneAffectsAll() throws Exception {
    try (BeanArchive archive = new BeanArchive("affected")) {
      // beans.xml enables LoudInterceptor and Shout before compiling and starting, so the running
      // container applies them.
      archive.write("META-INF/beans.xml", String.format(BeanArchive.BEANS_XML,
          "<interceptors><class>beans.LoudInterceptor</class></interceptors><decorators><class>beans.Shout</class></decorators>"));
      archive.compile("Message", "public interface Message { String text(); }",
          "Loud", "@javax.interceptor.InterceptorBinding @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
              + " @java.lang.annotation.Target({java.lang.annotation.ElementType.TYPE, java.lang.annotation.ElementType.METHOD}) public @interface Loud {}",
          "LoudInterceptor", "@Loud @javax.interceptor.Interceptor public class LoudInterceptor {"
              + " @javax.interceptor.AroundInvoke public Object loud(javax.interceptor.InvocationContext ctx) throws Exception { return ctx.proceed(); } }",
          "Shout", "@javax.decorator.Decorator public abstract class Shout implements Message {"
              + " @javax.inject.Inject @javax.decorator.Delegate Message delegate; public String text() { return delegate.text(); } }",
          "Hello", "public class Hello implements Message { public String text() { return \"\"; } }",
          "Intercepted", "@Loud public class Intercepted { public void run() {} }",
          "Plain", "public class Plain {}");
      archive.start();
      BeanManagerImpl manager = BeanManagerProxy.unwrap(archive.container.getBeanManager());
      BootstrapHelper helper = new BootstrapHelper(null);
      List<String> none = Collections.emptyList();
      JrBeansXml enabled = beansXml(none, Arrays.asList("beans.Shout"), Arrays.asList("beans.LoudInterceptor"));
      // In removed, the old beans.xml enabled both and the new one enables neither; added is the
      // reverse.
      BeanDeploymentArchiveChanges removed = new BeanDeploymentArchiveChanges(null, Collections.emptySet(), Collections.emptySet(), beansXml(none, none, none), enabled);
      BeanDeploymentArchiveChanges added = new BeanDeploymentArchiveChanges(null, Collections.emptySet(), Collections.emptySet(), enabled, beansXml(none, none, none));
      Object intercepted = bean(archive, "Intercepted");
      Object hello = bean(archive, "Hello");
      Object plain = bean(archive, "Plain");
      // A removed interceptor is expected to affect only beans bound to it (Intercepted, through
      // @Loud). A removed decorator is expected to affect only beans it decorates, which is Hello
      // as the Message implementation. Plain is in neither set.
      assertEquals(Collections.singleton(intercepted), affected(helper, "getBeansAffectedByInterceptorChanges", manager, removed));
      assertEquals(Collections.singleton(hello), affected(helper, "getBeansAffectedByDecoratorChanges", manager, removed));
      // An added interceptor or decorator may apply to any bean, so both methods are expected to
      // return the same set, and that set includes Plain.
      Collection<Object> all = affected(helper, "getBeansAffectedByInterceptorChanges", manager, added);
      assertTrue(all.containsAll(Arrays.asList(intercepted, hello, plain)));
      assertEquals(all, affected(helper, "getBeansAffectedByDecoratorChanges", manager, added));
    }
  }
}
