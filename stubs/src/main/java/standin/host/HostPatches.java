/* Stand-in for the host agent itself: its own patches, which give container types the host's interfaces. */
package standin.host;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;

class HostPatches {
  /** Class name -> host interface it gets; the class already has the interface's methods. */
  private static final Map<String, String> INTERFACES = new HashMap<String, String>();

  static {
    INTERFACES.put("javax.enterprise.inject.spi.InjectionPoint", "org.zeroturnaround.javarebel.enterprise.JrInjectionPoint");
  }

  static byte[] apply(String name, byte[] bytes) {
    String iface = INTERFACES.get(name);
    if (iface == null) {
      return bytes;
    }
    try {
      ClassPool cp = new ClassPool(true);
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      ctClass.addInterface(cp.get(iface));
      Agent.log.info("Host patched {} to implement {}", name, iface);
      return ctClass.toBytecode();
    } catch (Exception e) {
      Agent.log.error("Host patch failed on " + name, e);
      return bytes;
    }
  }
}
