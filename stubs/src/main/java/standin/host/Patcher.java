/* Stand-in for the host agent itself: runs the registered processors on the classes they name. */
package standin.host;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.List;

import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;

class Patcher implements ClassFileTransformer {

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (internalName == null) {
      return null;
    }
    String name = internalName.replace('/', '.');
    if (redefined == null) {
      Reloads.track(loader, name, pd, bytes);
    }
    List<Integration.Registration> registrations = IntegrationFactory.getInstance().getProcessors(name);
    byte[] result = HostPatches.apply(loader, name, bytes);
    for (Integration.Registration registration : registrations) {
      String processor = registration.processor.getClass().getName();
      try {
        result = registration.process(loader, result);
        Agent.log.info("Patched {} with {}", name, processor);
      } catch (Throwable e) {
        // The class then loads as it is.
        Agent.log.error("Processor " + processor + " failed on " + name, e);
        return null;
      }
    }
    return result == bytes ? null : result;
  }
}
