/*
 * Starts Weld SE on a bean archive whose classes are compiled during the test, then recompiles
 * classes or rewrites beans.xml while the container runs. Objects taken before a change are kept
 * and called again, so each test sees whether existing beans, fields and proxies follow the
 * change. Checks after a change run inside archive.request, since a change is expected to show
 * only in the next host request.
 */
package org.zeroturnaround.jrebel.weld2;

import static org.junit.Assert.assertEquals;

import java.util.function.Supplier;

import org.junit.Test;

/**
 * A bean archive of Weld SE changes while its container runs, and the next host
 * request shows the change.
 */
public class WeldSeReloadTest {

  private static final String MESSAGE = "public interface Message { String text(); }";
  /**
   * Formal is a runtime-retained qualifier; Welcome carries it and Hello does not, so an
   * unqualified Message resolves to Hello.
   */
  private static final String FORMAL = "@javax.inject.Qualifier @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) public @interface Formal {}";
  private static final String HELLO = "public class Hello implements Message { public String text() { return \"Hello\"; } }";
  private static final String WELCOME = "@Formal public class Welcome implements Message { public String text() { return \"Welcome\"; } }";

  private static String greeter(String qualifier) {
    return "@javax.enterprise.context.ApplicationScoped public class Greeter implements java.util.function.Supplier<String> {"
        + " @javax.inject.Inject " + qualifier + " Message message;"
        + " public String get() { return message.text(); } }";
  }

  /**
   * The compiled beans' classes cannot be named here, so those that implement Supplier are called
   * through it.
   */
  @SuppressWarnings("unchecked")
  private static String call(Object supplier) {
    return ((Supplier<String>) supplier).get();
  }

  /**
   * Within one host request, loads Message by name and resolves it from the container, so the
   * result is the bean now chosen for an unqualified Message, not a held instance.
   */
  private static String text(BeanArchive archive) throws Exception {
    return archive.request(() -> {
      Class<?> type = archive.loadClass("Message");
      return (String) type.getMethod("text").invoke(archive.container.select(type).get());
    });
  }

  @Test
  public void changedQualifierOnInjectedFieldReinjectsTheOtherImplementation() throws Exception {
    try (BeanArchive archive = new BeanArchive("qualifier")) {
      archive.compile("Message", MESSAGE, "Formal", FORMAL, "Hello", HELLO, "Welcome", WELCOME, "Greeter", greeter(""));
      archive.start();
      // Greeter is taken once before the change and reused after it, so the test needs the
      // existing bean's field re-injected.
      Object greeter = archive.get("Greeter");
      assertEquals("Hello", call(greeter));
      archive.compile("Greeter", greeter("@Formal"));
      assertEquals("Welcome", archive.request(() -> call(greeter)));
    }
  }

  @Test
  public void qualifierAddedToBeanClassReinjectsTheBeansThatInjectIt() throws Exception {
    try (BeanArchive archive = new BeanArchive("beanqualifier")) {
      archive.compile("Message", MESSAGE, "Formal", FORMAL, "Hello", HELLO, "Welcome", WELCOME, "Greeter", greeter("@Formal"));
      archive.start();
      Object greeter = archive.get("Greeter");
      assertEquals("Welcome", call(greeter));
      // Moves the qualifier: Hello gains @Formal and Welcome loses it, so the unchanged Greeter's
      // @Formal field should now get Hello.
      archive.compile("Hello", "@Formal " + HELLO, "Welcome", WELCOME.replace("@Formal", ""));
      assertEquals("Hello", archive.request(() -> call(greeter)));
    }
  }

  @Test
  public void newBeanClassBecomesBeanOnce() throws Exception {
    try (BeanArchive archive = new BeanArchive("newclass")) {
      archive.compile("Message", MESSAGE, "Hello", HELLO);
      archive.start();
      archive.get("Hello");
      archive.compile("Extra", "public class Extra implements java.util.function.Supplier<String> {"
          + " @javax.inject.Inject Message message; public String get() { return \"Extra \" + message.text(); } }");
      assertEquals("Extra Hello", call(archive.get("Extra")));
      // Extra must be registered exactly once after the change; a duplicate registration would
      // make this count 2.
      assertEquals(1, archive.request(() -> archive.container.getBeanManager().getBeans(archive.loadClass("Extra")).size()).intValue());
    }
  }

  @Test
  public void alternativeEnabledInBeansXmlSwitchesInjectionOnceTheFileParses() throws Exception {
    try (BeanArchive archive = new BeanArchive("alternative")) {
      archive.compile("Message", MESSAGE, "Hello", HELLO, "Welcome", "@javax.enterprise.inject.Alternative " + WELCOME.replace("@Formal", ""));
      archive.start();
      assertEquals("Hello", text(archive));
      // An XML error is logged and the container keeps serving what it had.
      archive.write("META-INF/beans.xml", "<beans><alternatives><class>beans.Welcome</class></alternatives>");
      assertEquals("Hello", text(archive));
      // Filling BEANS_XML with an alternatives element enables Welcome, which then wins over Hello
      // for Message.
      archive.write("META-INF/beans.xml", String.format(BeanArchive.BEANS_XML, "<alternatives><class>beans.Welcome</class></alternatives>"));
      assertEquals("Welcome", text(archive));
    }
  }

  @Test
  public void interceptorEnabledAndRemovedInBeansXml() throws Exception {
    try (BeanArchive archive = new BeanArchive("interceptor")) {
      archive.compile("Message", MESSAGE, "Hello", HELLO, "Greeter", greeter(""),
          "Loud", "@javax.interceptor.InterceptorBinding @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)"
              + " @java.lang.annotation.Target({java.lang.annotation.ElementType.TYPE, java.lang.annotation.ElementType.METHOD}) public @interface Loud {}",
          "LoudInterceptor", "@Loud @javax.interceptor.Interceptor public class LoudInterceptor {"
              + " @javax.interceptor.AroundInvoke public Object loud(javax.interceptor.InvocationContext ctx) throws Exception {"
              + " return ctx.proceed().toString().toUpperCase(); } }");
      // Greeter is recompiled with @Loud before start, so the binding is there from the beginning
      // while LoudInterceptor, which has no @Priority, stays disabled until beans.xml lists it.
      archive.compile("Greeter", "@Loud " + greeter(""));
      archive.start();
      Object greeter = archive.get("Greeter");
      assertEquals("Hello", call(greeter));
      archive.write("META-INF/beans.xml", String.format(BeanArchive.BEANS_XML, "<interceptors><class>beans.LoudInterceptor</class></interceptors>"));
      // LoudInterceptor upper-cases the result, turning Hello into HELLO.
      assertEquals("HELLO", archive.request(() -> call(greeter)));
      // An empty body removes the interceptor again.
      archive.write("META-INF/beans.xml", String.format(BeanArchive.BEANS_XML, ""));
      assertEquals("Hello", archive.request(() -> call(greeter)));
    }
  }

  @Test
  public void producerMethodBodyChangeProducesNewValue() throws Exception {
    try (BeanArchive archive = new BeanArchive("producer")) {
      String producer = "public class Producer { @javax.enterprise.inject.Produces public Message message() { return () -> \"%s\"; } }";
      archive.compile("Message", MESSAGE, "Producer", String.format(producer, "one"));
      archive.start();
      assertEquals("one", text(archive));
      // Only the producer's method body changes; text resolves Message anew, so the new body's
      // value must show.
      archive.compile("Producer", String.format(producer, "two"));
      assertEquals("two", text(archive));
    }
  }

  @Test
  public void observerOfChangedClassIsRecreatedAndNotifiedOnce() throws Exception {
    try (BeanArchive archive = new BeanArchive("observer")) {
      String observer = "@javax.enterprise.context.ApplicationScoped public class Counter implements java.util.function.Supplier<String> {"
          + " StringBuilder seen = new StringBuilder();"
          + " void observe(@javax.enterprise.event.Observes String event) { seen.append(\"%s\").append(event); }"
          + " public String get() { return seen.toString(); } }";
      archive.compile("Counter", String.format(observer, "a"));
      archive.start();
      Object counter = archive.get("Counter");
      archive.request(() -> { archive.container.event().select(String.class).fire("1"); return null; });
      archive.compile("Counter", String.format(observer, "b"));
      archive.request(() -> { archive.container.event().select(String.class).fire("2"); return null; });
      // a1b2 means the instance kept a1 from the first version and the second event reached the
      // changed method once; a second notification would append b2 again.
      assertEquals("a1b2", call(counter));
    }
  }

  @Test
  public void clientProxyFollowsChangedNormalScopedBean() throws Exception {
    try (BeanArchive archive = new BeanArchive("proxy")) {
      String bean = "@javax.enterprise.context.ApplicationScoped public class Clock implements java.util.function.Supplier<String> {"
          + " public String get() { return \"%s\"; } }";
      archive.compile("Clock", String.format(bean, "tick"));
      archive.start();
      Object proxy = archive.get("Clock");
      assertEquals("tick", call(proxy));
      archive.compile("Clock", String.format(bean, "tock"));
      // The client proxy taken before the change must delegate to the changed class.
      assertEquals("tock", archive.request(() -> call(proxy)));
    }
  }
}
