/* Stand-in for the host agent itself: its own patches, which join container types to the host. */
package standin.host;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.LoaderClassPath;

class HostPatches {
  /** Class name -> host interface it gets; the class already has the interface's methods. */
  private static final Map<String, String> INTERFACES = new HashMap<String, String>();

  /** Jetty's context handler, around whose handling the HTTP request events are fired. */
  private static final String JETTY_CONTEXT_HANDLER = "org.eclipse.jetty.server.handler.ContextHandler";

  static {
    INTERFACES.put("javax.enterprise.inject.spi.InjectionPoint", "org.zeroturnaround.javarebel.enterprise.JrInjectionPoint");
    INTERFACES.put(JETTY_CONTEXT_HANDLER + "$Context", "org.zeroturnaround.javarebel.RebelServletContext");
  }

  static byte[] apply(ClassLoader loader, String name, byte[] bytes) {
    String iface = INTERFACES.get(name);
    if (iface == null && !JETTY_CONTEXT_HANDLER.equals(name)) {
      return bytes;
    }
    try {
      ClassPool cp = new ClassPool(true);
      if (loader != null) {
        cp.insertClassPath(new LoaderClassPath(loader));
      }
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      if (iface != null) {
        ctClass.addInterface(cp.get(iface));
      } else {
        // doHandle(target, baseRequest, request, response) runs once a request, in the context's scope.
        CtMethod doHandle = ctClass.getDeclaredMethod("doHandle");
        doHandle.insertBefore("if (" + Requests.class.getName() + ".beginHttpRequest(_scontext, $3, $4)) { $2.setHandled(true); return; }");
        doHandle.insertAfter(Requests.class.getName() + ".endHttpRequest(_scontext);", true);
      }
      Agent.log.info("Host patched {}", name);
      return ctClass.toBytecode();
    } catch (Exception e) {
      Agent.log.error("Host patch failed on " + name, e);
      return bytes;
    }
  }
}
