/*
 * Looks up GlassFish's InvocationManager through Globals.get on each use and drives it with
 * reflective calls by method name. Entering pushes the application environment before preInvoke,
 * and exiting runs postInvoke before popAppEnvironment. Enter and exit must therefore be paired
 * and given the same arguments.
 */
package org.zeroturnaround.jrebel.core.weld.glassfish;

import java.lang.reflect.Method;
import java.util.Collection;

import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.InjectionTarget;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.weld.JrBasicBeanManagerImpl;

/**
 * GlassFish's invocation context around rescans, and re-injection of the instances GlassFish
 * injected. GlassFish is reached by reflection; elsewhere nothing is found, so every method does
 * nothing or returns null.
 */
public class GlassfishUtil {

  private static final Logger log = LoggerFactory.getLogger("Weld2");

  public static Object getCurrentContext() {
    // Null when the manager is not found or the call fails.
    return call(invocationManager(), "getCurrentInvocation");
  }

  public static Object peekCurrentAppEnvironment() {
    return call(invocationManager(), "peekAppEnvironment");
  }

  /**
   * Both are null outside GlassFish, and nothing is looked up then.
   */
  public static void enterBootInvocationContext(Object invocation, Object appEnv) {
    if (invocation != null || appEnv != null) {
      Object invocationManager = invocationManager();
      if (appEnv != null) {
        call(invocationManager, "pushAppEnvironment", appEnv);
      }
      if (invocation != null) {
        call(invocationManager, "preInvoke", invocation);
      }
    }
  }

  public static void exitBootInvocationContext(Object invocation, Object appEnv) {
    if (invocation != null || appEnv != null) {
      Object invocationManager = invocationManager();
      // Undoes enterBootInvocationContext in reverse: the invocation ends before the environment
      // pushed beneath it is popped.
      if (invocation != null) {
        call(invocationManager, "postInvoke", invocation);
      }
      if (appEnv != null) {
        // Takes no argument and pops whatever environment is on top.
        call(invocationManager, "popAppEnvironment");
      }
    }
  }

  /**
   * Only GlassFish fills the bean manager's reinjectable list (with its JCDI injection contexts),
   * so elsewhere it is empty and nothing happens.
   */
  @SuppressWarnings("unchecked")
  public static void reinjectInstances(Object beanManager, Collection<Class<?>> classes) {
    BeanManager bm = (BeanManager) beanManager;
    // Each context's instance comes from its getInstance method. Only instances whose exact
    // runtime class is in classes are re-injected, so an instance of a subclass of a listed class
    // is skipped.
    for (Object injectionContext : ((JrBasicBeanManagerImpl) beanManager).getReinjectableJCDIs()) {
      Object instance = call(injectionContext, "getInstance");
      if (instance != null && classes.contains(instance.getClass())) {
        // The annotated type is built anew from the instance's current class, so injection points
        // follow that class's present definition.
        InjectionTarget<Object> target = (InjectionTarget<Object>) bm.createInjectionTarget(bm.createAnnotatedType(instance.getClass()));
        // A new creational context with no bean receives the dependent objects created for this
        // injection.
        target.inject(instance, bm.createCreationalContext(null));
      }
    }
  }

  private static Object invocationManager() {
    try {
      ClassLoader cl = MiscUtil.getContextClassLoader();
      // Passing false locates the class without initializing it. Outside GlassFish,
      // ClassNotFoundException falls to the catch.
      Class<?> type = Class.forName("org.glassfish.api.invocation.InvocationManager", false, cl);
      // Invokes the static Globals.get(InvocationManager.class), with both classes loaded through
      // the context class loader.
      return Class.forName("org.glassfish.internal.api.Globals", false, cl).getMethod("get", Class.class).invoke(null, type);
    } catch (Exception e) {
      // not GlassFish
      return null;
    }
  }

  private static Object call(Object target, String name, Object... args) {
    if (target == null) {
      return null;
    }
    try {
      // Only public methods are searched, and the first whose name and argument count match is
      // called. Parameter types are not checked.
      for (Method method : target.getClass().getMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
          // Lets a public method declared by a non-public implementation class be invoked.
          method.setAccessible(true);
          return method.invoke(target, args);
        }
      }
    } catch (Exception e) {
      // A failure is logged and then treated like a missing method, so null is returned.
      log.error(e);
    }
    return null;
  }
}
